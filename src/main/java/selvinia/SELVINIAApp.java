package selvinia;

import selvinia.SELVINIAConst.OUNPPMAuthenticationClient;
import selvinia.SELVINIAConst.OUNPPMIPAuthentication;

public class SELVINIAApp
{

    private static SELVINIAView view;

    public static SELVINIAView getSELVINIAView()
    {
        return view;
    }

    public static void main(String[] args)
    {
        view = new SELVINIAView();
        // The frame is shown before the licence check starts, because that check closes the
        // program through this frame.
        view.getFrame().setVisible(true);
        // A dongle serial number in serial.number starts the poller; the default, -2, contacts the
        // licence server instead.
        if (OUNPPMIPAuthentication.needAsyncHardwareDonglePoller())
        {
            // This program has no USB dongle reader (the device's plain stand-in): no dongle is ever
            // found, so nothing sets authenticated and the prompt stays until Exit.
            OUNPPMIPAuthentication.makeNewPopup().start();
        } else
        {
            OUNPPMAuthenticationClient.connect();
        }
    }
}
