import NORDEREX.Forms.UniSplash;

public class Tester {

	public static void main(String[] args) {
		try{
			
			// Configuration
			// Location of the update files on the web server (or the first argument)
			String webPath =  "http://updates.example/ubterm/Software/UniJack/update/";
			if (args.length > 0) webPath = args[0];
			// Name this project
			String prodName = "UniJack";
			
			UniSplash si = new UniSplash(null,prodName + "~" + "Version 1.3",webPath,System.getProperty("user.dir")+System.getProperty("file.separator"),null,"1.3");
			si.setVisible(true);
				
		}catch (Exception exc){
			// Gracefully
			javax.swing.JOptionPane.showMessageDialog(null, exc.getMessage(), "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
		}

	}

}
