/*
 * Runs as a standalone updater process. main reads the remote path, program name and optional
 * '~'-joined proxy fields from its arguments and uses the working directory as the install folder.
 * The constructor calls Main.readXML so the label can show Main.getLatestVersion, then creates a
 * dated update_ folder under the install folder and starts performUpdate. That worker thread has
 * Main download files into the update folder and copy them over the install folder, while download
 * events drive the bar on the Swing thread. It then launches programName.jar and exits the
 * process.
 */
package NORDEREX.Forms;

import NORDEREX.Main;
import NORDEREX.ProgressEvent.DownloadEvent;
import NORDEREX.ProgressEvent.IDownloadListener;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UniUpdater extends javax.swing.JFrame {

    /**
     * Lower-cased program name, set in the constructor before initComponents. It selects the icon
     * and names the jar relaunched at the end, e.g. "Unijack" gives unijack.png and unijack.jar.
     */
    private static String programName = null;
    
    /**
     * Exceptions from Main.readXML leave the constructor, and main reports them in a dialog before
     * exiting with status 1.
     */
    public UniUpdater(java.awt.Frame parent, String progName, String remotePath, String localPath, String[] proxySettings) throws Exception {
       
        //Set up the GUI
        this.setTitle(progName);
        programName = progName.toLowerCase();
        initComponents();
        
        
        
        //Get the version
        Main.readXML(remotePath, proxySettings);
        // Replaces the placeholder text that initComponents set; the <br></br> pair puts the name
        // and version on a second line.
        this.programText.setText("<html>Updating To...<br></br>" + progName + " " + Main.getLatestVersion() + "</html>");
        
        //Center the form
        this.pack();
        // Centring follows pack because center uses the packed width and height.
        center();
        
        //Create the new update directory - The update is downloaded to this folder.
        File updatePath = new File(localPath + System.getProperty("file.separator") + "update_" + getDateTime() + System.getProperty("file.separator"));
        // The folder name is update_ plus the yyyyMMdd date, so runs on the same day map to the
        // same folder. An existing one is deleted first, and mkdirs then creates it along with any
        // missing parents.
        if(updatePath.exists()){
            updatePath.delete();
        }
        updatePath.mkdirs();
        
        //Do the update
        performUpdate(localPath, remotePath, proxySettings, updatePath.getPath() + System.getProperty("file.separator"));
        
    }
    
    /**
     * Expects arg[0] as the remote path, arg[1] as the program name and an optional arg[2], the
     * same order UniSplash builds. The split limit of -1 keeps empty fields, so "a~~c~" yields
     * four entries: "a", "", "c" and "".
     */
    public static void main(String[] arg)
    {
        String[] proxySettings = null;
        if(arg.length > 2){
            proxySettings = arg[2].split("~", -1);
        }
        try {
            // The install folder is the working directory, which UniSplash sets to its own
            // localPath when it launches this jar.
            new UniUpdater(null, arg[1], arg[0], System.getProperty("user.dir") + System.getProperty("file.separator"), proxySettings).setVisible(true);
        } catch (Exception e) {
            javax.swing.JOptionPane.showMessageDialog(null, e.getMessage(), "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }
    
    /**
     * Posts both changes to the Swing thread so the worker in performUpdate can call it safely
     * across threads.
     */
    private void updateProgress(int prog, String progString){
        javax.swing.SwingUtilities.invokeLater(() -> {
            progressBar.setValue(prog);
            progressLabel.setText(progString);
        });
    }
    
    /**
     * Uses the current frame size, so it must run after pack; a 383x285 frame is offset by (191,
     * 142) from the screen centre.
     */
    private void center()
    {
        GraphicsEnvironment ge = GraphicsEnvironment.
           getLocalGraphicsEnvironment();
        Point center = ge.getCenterPoint();
        int x = center.x - (getWidth() / 2);
        int y = center.y - (getHeight() / 2);
        setLocation(x, y);
        validate();
    }
    
    /**
     * Formats today's local date as yyyyMMdd, eight digits with no separators.
     */
    private String getDateTime() {
	DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	Date date = new Date();
	return dateFormat.format(date);
    }
    
    /**
     * Uses the same null-layout scheme as the splash. The programText set here is replaced by the
     * constructor once the latest version is known.
     */
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        progressBar = new javax.swing.JProgressBar();
        programIcon = new javax.swing.JLabel();
        programText = new javax.swing.JLabel();
        progressLabel = new javax.swing.JLabel();
        picUnibase = new javax.swing.JLabel();
        picBackground = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setUndecorated(true);

        mainPanel.setBackground(new java.awt.Color(255, 255, 255));
        mainPanel.setLayout(null);

        progressBar.setOpaque(true);
        progressBar.setStringPainted(true);
        mainPanel.add(progressBar);
        progressBar.setBounds(10, 230, 360, 19);

        mainPanel.add(programIcon);
        programIcon.setBounds(10, 10, 150, 140);
        programIcon.setIcon(new javax.swing.ImageIcon(getClass().getResource("/NORDEREX/Images/" + programName + ".png"))); // NOI18N

        // Style 3 is Font.BOLD combined with Font.ITALIC.
        programText.setFont(new java.awt.Font("Arial", 3, 18)); // NOI18N
        programText.setForeground(new java.awt.Color(255, 255, 255));
        programText.setText("<html>Updating to...<br>Unijack v1.2</html>");
        mainPanel.add(programText);
        programText.setBounds(190, 20, 160, 140);

        progressLabel.setForeground(new java.awt.Color(255, 255, 255));
        progressLabel.setText("Starting update...");
        mainPanel.add(progressLabel);
        progressLabel.setBounds(10, 250, 360, 14);

        picUnibase.setBackground(new java.awt.Color(255, 255, 255));
        picUnibase.setIcon(new javax.swing.ImageIcon(getClass().getResource("/NORDEREX/Images/UNIBASE logo-transparent-310x155.png"))); // NOI18N
        mainPanel.add(picUnibase);
        picUnibase.setBounds(90, 50, 340, 250);

        picBackground.setIcon(new javax.swing.ImageIcon(getClass().getResource("/NORDEREX/Images/blueBackround.jpg"))); // NOI18N
        mainPanel.add(picBackground);
        picBackground.setBounds(-3, 0, 390, 290);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 383, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 285, Short.MAX_VALUE)
        );

        pack();
    }

    /**
     * updatePath must end with a separator, as the constructor passes it. Files land in updatePath
     * first and are copied onto localPath only after getFiles returns.
     */
    private void performUpdate(final String localPath, final String remotePath, final String proxySettings[], final String updatePath){
        
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    Main.addDownloadEventListener(new IDownloadListener()
                    {
                        public void downloadEventOccured(DownloadEvent e)
                        {
                            javax.swing.SwingUtilities.invokeLater(() -> {
                                int type = e.getType();

                                if (type == 0)
                                {
                                    progressLabel.setText("Downloading - " + e.getFileName());
                                }
                                else if (type == 1)
                                {
                                    // Divides as doubles, then truncates; for example, 1 of 3
                                    // bytes gives 33.
                                    progressBar.setValue((int) ((double) e.getAlreadyDownloaded() / e.getTotalSize() * 100));
                                    progressBar.invalidate();
                                }
                                else if (type == 2)
                                {
                                    progressBar.setValue(100);
                                    progressLabel.setText(progressLabel.getText() + " Complete");
                                }
                            });
                        }
                    });

                    //Get the latest files
                    Main.getFiles(remotePath, updatePath, proxySettings);
                    // Resets the bar to 0 as the label switches from downloading to installing.
                    updateProgress(0, "Installing Updates...");
                    
                    Main.copyFiles(updatePath, localPath);
                    updateProgress(100, "Update Complete.");
                } catch (Exception e) {
                    javax.swing.JOptionPane.showMessageDialog(null, e.getMessage(), "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                    // The finally block still runs after this return, so the program is relaunched
                    // and the process exits whether or not the update succeeded.
                    return;
                } finally {
                    //Restart the updated program
                    try {
                        // The jar name is relative, so it resolves against this process's working
                        // directory, the install folder main was given.
                        Runtime.getRuntime().exec(new String[]{"java", "-jar", UniUpdater.programName + ".jar"});
                    } catch (Exception e) {
                        javax.swing.JOptionPane.showMessageDialog(null, e.getMessage(), "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                    }
                    //terminate the program
                    System.exit(0);
                }
            }
        });
        thread.start();  
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel mainPanel;
    private javax.swing.JLabel picBackground;
    private javax.swing.JLabel picUnibase;
    private javax.swing.JLabel programIcon;
    private javax.swing.JLabel programText;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JLabel progressLabel;
    // End of variables declaration//GEN-END:variables
}
