package selvinia;

import javax.swing.JFrame;

public class SELVINIAView
{

    private final JFrame frame = new JFrame("Security");

    /**
     * The licence check closes the program by sending WINDOW_CLOSING to this frame.
     */
    public SELVINIAView()
    {
        // EXIT_ON_CLOSE makes a WINDOW_CLOSING event end the JVM instead of only hiding the frame.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(640, 480);
    }

    public JFrame getFrame()
    {
        return frame;
    }
}
