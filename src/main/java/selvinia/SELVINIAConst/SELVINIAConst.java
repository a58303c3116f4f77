package selvinia.SELVINIAConst;

public class SELVINIAConst
{

    /**
     * -2 selects the licence server; any other value is a USB dongle's serial number. Read from
     * the system property serial.number at each call.
     */
    public static int getSerialNumber()
    {
        // A value that isn't an integer also falls back to -2.
        return Integer.getInteger("serial.number", -2);
    }
}
