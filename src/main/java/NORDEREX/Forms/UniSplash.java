/*
 * Shows an undecorated splash window for a launched program and, on a background thread, checks
 * with Main whether a newer version exists. The constructor builds the window and deletes any
 * autoupdater.jar left in the local folder. It then starts the check, and finally sizes and
 * centres the frame. Download events from Main drive the bar and label on the Swing event thread,
 * and updateProgress sets both for the check steps. If an update is found and accepted, the
 * updater jar is fetched and launched as a separate java process, and this process exits;
 * otherwise the splash is hidden.
 */
package NORDEREX.Forms;

import NORDEREX.Main;
import NORDEREX.ProgressEvent.DownloadEvent;
import NORDEREX.ProgressEvent.IDownloadListener;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class UniSplash extends javax.swing.JFrame {

    /**
     * Static, so every instance shares it. It holds the text before the first '~' of progName, or
     * all of it if there is none. initComponents reads it for the icon file name and autoUpdate
     * reads it for the updater's arguments, so it must be set before initComponents runs.
     */
    private static String programName = null;
    
    /**
     * progName may carry several display lines joined by '~'. For example "Unijack~v1.2" gives the
     * title and icon name "Unijack" and the label text "Unijack<br>v1.2".
     */
    public UniSplash(java.awt.Frame parent, String progName, String remotePath, String localPath, String proxySettings[], String versionID) {
        //Set up the GUI
        programName = progName.split("~")[0];
        this.setTitle(programName);
        // Must follow the programName assignment, since initComponents builds the icon path from
        // it.
        initComponents();
        
        //Write the name of the program into the GUI 
        progName = progName.replaceAll("~", "<br>");
        // The <html> wrapper makes the JLabel render the inserted <br> tags as line breaks.
        this.programText.setText("<html>" + progName + "</html>");
          
       // Removes an updater jar left by an earlier run before the check can fetch a new one into
       // the same folder.
       File file = new File(localPath + "//autoupdater.jar");
       if(file.exists()){
           file.delete();
       }
        
       //Check for updates and start the autoupdater if the user wants to update
       autoUpdate(this, remotePath, localPath, proxySettings, versionID);
       
       // autoUpdate only starts a thread and returns, so the frame is sized and centred while the
       // version check is still running.
       this.pack();
       center();
    }
    
    /**
     * Posts both changes to the event dispatch thread so the worker thread in autoUpdate can call
     * it; prog is a percentage for the bar.
     */
    private void updateProgress(int prog, String progString){
        javax.swing.SwingUtilities.invokeLater(() -> {
            progressBar.setValue(prog);
            progressLabel.setText(progString);
        });
    }
    
    /**
     * Puts the frame's centre on the screen centre reported by the local graphics environment,
     * using the current size, so it must run after pack. For example, a 383x285 frame with a
     * centre point of (960, 540) is placed at (769, 398).
     */
    private void center() {
        GraphicsEnvironment ge = GraphicsEnvironment.
                getLocalGraphicsEnvironment();
        Point center = ge.getCenterPoint();
        int x = center.x - (getWidth() / 2);
        int y = center.y - (getHeight() / 2);
        setLocation(x, y);
        validate();
    }
    
    /**
     * mainPanel has no layout manager, so each child is placed by setBounds. Children added
     * earlier paint above later ones, which leaves the background image, added last, beneath all
     * the labels.
     */
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        progressBar = new javax.swing.JProgressBar();
        programIcon = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        programText = new javax.swing.JLabel();
        progressLabel = new javax.swing.JLabel();
        picBackground = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setIconImage(null);
        setUndecorated(true);

        mainPanel.setBackground(new java.awt.Color(255, 255, 255));
        mainPanel.setLayout(null);

        progressBar.setStringPainted(true);
        mainPanel.add(progressBar);
        progressBar.setBounds(10, 230, 360, 21);

        mainPanel.add(programIcon);
        programIcon.setBounds(20, 20, 150, 140);
        // The icon is the lower-cased programName plus .png under /NORDEREX/Images, e.g. "Unijack"
        // gives unijack.png.
        programIcon.setIcon(new javax.swing.ImageIcon(getClass().getResource("/NORDEREX/Images/" + programName.toLowerCase() + ".png"))); // NOI18N

        jLabel1.setBackground(java.awt.SystemColor.window);
        jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/NORDEREX/Images/UNIBASE logo-transparent-310x155.png"))); // NOI18N
        jLabel1.setText("jLabel1");
        jLabel1.setFocusable(false);
        mainPanel.add(jLabel1);
        jLabel1.setBounds(80, 70, 310, 220);

        // Style 3 is Font.BOLD combined with Font.ITALIC.
        programText.setFont(new java.awt.Font("Arial", 3, 15)); // NOI18N
        programText.setForeground(new java.awt.Color(255, 255, 255));
        mainPanel.add(programText);
        programText.setBounds(180, 20, 190, 100);

        progressLabel.setForeground(new java.awt.Color(255, 255, 255));
        progressLabel.setText("Starting update...");
        mainPanel.add(progressLabel);
        progressLabel.setBounds(10, 250, 360, 14);

        picBackground.setIcon(new javax.swing.ImageIcon(getClass().getResource("/NORDEREX/Images/blueBackround.jpg"))); // NOI18N
        picBackground.setText("jLabel2");
        mainPanel.add(picBackground);
        // Starts at x -3 and is wider than the panel so the image covers its whole area behind the
        // other labels.
        picBackground.setBounds(-3, 0, 390, 290);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The panel fills the content pane with a preferred size of 383 by 285 and may grow
        // without limit in both directions.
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
     * Runs the check on a new thread so neither the constructor nor the Swing event thread waits
     * for network work.
     */
    private void autoUpdate(final JFrame parent, final String remotePath, final String localPath, final String[] proxySettings, final String versionID){

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each event is handed to the Swing thread. Type 0 names the file being
                    // fetched, type 1 turns bytes so far over the total into a percentage, and
                    // type 2 fills the bar and appends Complete; other types change nothing.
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
                                    // The cast to double avoids integer division; for example, 512
                                    // of 2048 bytes gives 0.25 * 100 = 25.
                                    int progress = (int) ((double) e.getAlreadyDownloaded()
                                    / e.getTotalSize() * 100);
                                    progressBar.setValue(progress);
                                }
                                else if (type == 2)
                                {
                                    progressBar.setValue(100);
                                    progressLabel.setText(progressLabel.getText() + " Complete");
                                }
                            });
                        }
                    });
                    updateProgress(0, "Checking for Updates...");
                    // Blocks this worker thread until Main answers whether an update is available
                    // for versionID.
                    boolean update = Main.checkVersion(versionID, remotePath, proxySettings);
                    updateProgress(100, "Check complete.");

                    if(update){
                        // A null parent centres the dialog on screen; it is opened from the worker
                        // thread rather than the Swing thread.
                        int doUpdate = javax.swing.JOptionPane.showConfirmDialog(
                                null,
                                "Update found, do you want to update now?",
                                "Unibase Updater",
                                javax.swing.JOptionPane.YES_NO_OPTION,
                                javax.swing.JOptionPane.QUESTION_MESSAGE);

                        if(doUpdate == JOptionPane.YES_OPTION){
                            
                            updateProgress(0, "Retrieving Program Updater...");
                            // localPath is also the working directory given to exec below, so the
                            // relative name autoupdater.jar in the command resolves against it.
                            Main.getAutoUpdater(remotePath, localPath);

                            //Run the auto updater in the program's folder, where it was fetched to
                            String[] command = {"java", "-jar", "autoupdater.jar", remotePath, programName};
                            // Proxy fields travel as a single sixth argument joined by '~', e.g.
                            // {a, b, c, d} becomes "a~b~c~d". UniUpdater.main splits it back
                            // apart. Only the first four entries are read, so the array must hold
                            // at least four.
                            if(proxySettings != null){
                                command = java.util.Arrays.copyOf(command, 6);
                                command[5] = proxySettings[0] + "~" + proxySettings[1] + "~" + proxySettings[2] + "~" + proxySettings[3];
                            }
                            Runtime.getRuntime().exec(command, null, new File(localPath));
                            // Exits right after exec without waiting for the launched updater.
                            System.exit(0);
                        }
                    }
                    //No update was found or the update was declined.
                    parent.setVisible(false);
                }catch (Exception e) {
                    // A failure anywhere in the check, fetch or launch is shown with its message,
                    // and the splash is then hidden rather than exiting.
                    JOptionPane.showMessageDialog(parent, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    parent.setVisible(false);
                }
            }
        });
        thread.start();  
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JLabel picBackground;
    private javax.swing.JLabel programIcon;
    private javax.swing.JLabel programText;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JLabel progressLabel;
    // End of variables declaration//GEN-END:variables
}
