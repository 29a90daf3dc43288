import NORDEREX.Forms.SettingsForm;

public class SettingsTester {

	public static void main(String[] args) {
		// Current settings "host~port~user~password", or none for a direct connection
		String[] proxyParms = null;
		if (args.length > 0) proxyParms = args[0].split("~", -1);

		SettingsForm sf = new SettingsForm(null, proxyParms);
		sf.setVisible(true);
		// What autoupdater.jar takes as its proxy argument ("" direct, null cancelled)
		System.out.println(SettingsForm.returnString);
		System.exit(0);
	}

}
