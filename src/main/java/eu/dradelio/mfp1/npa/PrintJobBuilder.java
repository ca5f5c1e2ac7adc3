package eu.dradelio.mfp1.npa;

import android.content.Context;
import android.os.Build;

import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DetailSettings;
import eu.dradelio.mfp1.core.PrintSettings;
import eu.dradelio.mfp1.core.SettingsManager;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.JobOptions;
import eu.dradelio.mfp1.ui.components.JpegDivider;
import eu.dradelio.mfp1.ui.fragments.BaseFragment;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/*
 * Class for generating the sequence of binary commands for printing
 */
public class PrintJobBuilder {
    private Context context = null;
    private final String charset = "UTF-8";

    // The main driving member fields
    JpegDivider pageSettings = null;
    private String jobName = null;
    JobOptions jobOptions;

    public PrintJobBuilder(Context context) {
        this.context = context;
        deviceManager = SettingsManager.getInstance();
        deviceList = deviceManager.getPresets();
        defaultDevice = deviceManager.getCurrentSetting();
    }

    // Setup all the member fields of the jobOptions that we can be setup
    public void a(String jobName)
    {
        this.jobName = jobName;

        // Acquire the printer model object
        int deviceInfoIndex = 1;
        MainActivity.Printer printerStatus = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
        if (printerStatus != null)
            deviceInfoIndex = printerStatus.getPrinterIndexInfo();
        else
            BaseFragment.Log2.warning(logTag, "Could not get the printerList.");

        // The media choice member fields
        mediaIndex          = 1 + (int)(jobOptions.getPaperSizeIndex());
        trayIndex           = (int)(jobOptions.getPaperTypeIndex());
        qualityIndex        = (int)(jobOptions.getQuality());

        // Acquire and process the required paper and print quality lists
        PrintSettings printSettings = PrintSettings.getInstance();
        mediaNames          = printSettings.paperSizeLabelsForModel(deviceInfoIndex);
        mediaSizes          = printSettings.paperSizeSizesForModel(deviceInfoIndex);
        mediaMargins        = printSettings.paperSizeBorderlessForModel(deviceInfoIndex);
        trayCodes           = printSettings.paperTypeMediaCodesForModel(deviceInfoIndex);
        qualityNames        = printSettings.qualityCodesForModel(deviceInfoIndex);
        printQuality        = qualityNames.get(qualityIndex);
        resolutionX         = (printQuality.equals("DRAFT")) ? 300 : 600;
        resolutionY         = resolutionX;

        colorModel          = "";

        // Duplex option
        duplexSetting       = optionTwo;

        // Properties that are set directly
        sharpenMode         = "OFF";
        linkSetting         = "AUTOMATIC";
        ecoMode             = "OFF";

        pageMode            = "NORMAL";
        collation           = (defaultDevice.isCollate()) ? "" : "OFF";

        // Handle the corner cases that might crop up
        if (mediaIndex >= mediaSizes.size())
            mediaIndex = 1;

        if ((printerStatus != null) && (printerStatus.isModelNine())) {
            switch (jobOptions.getDuplexMode()) {
                default:
                    duplexType = modeNone;
                    break;

                case 1:
                    duplexType = modeSecond;
                    break;

                case 2:
                    duplexType = modeFirst;
                    break;
            }
        }
        else
            duplexType = modeNone;

        // Retrieve the number of print copies that are desired
        copies = jobOptions.getCopies();
        orientation = jobOptions.getColor();

        // Default margins
        leftMargin = 0;
        topMargin = 8;
    }

    // Setup the page settings and compute the page offsets
    public void a(JpegDivider pageSettings)
    {
        this.pageSettings = pageSettings;

        // Configure the core page attributes
        pageWidth       = this.pageSettings.getHeight();
        pageHeight      = this.pageSettings.getPageHeight(IMAGE_IMAGE);

        // Retrieve the page size and margins information
        float rawMediaWidth     = pageWidth;
        float rawMediaHeight    = pageHeight;
        PrintSettings.PaperSize printSize     = mediaSizes.get(mediaIndex);
        PrintSettings.PaperSize borderSize    = mediaMargins.get(mediaIndex);

        // Calculate the scale ratio along each axis
        float pageWidth     = rawMediaWidth / (printSize.width - 2.0f * borderSize.width);
        float pageHeight    = rawMediaHeight / (printSize.height - 2.0f * borderSize.height);
        float imRes = (printQuality.equals("DRAFT")) ? 300.f : 600.f;

        // Will need to perform a margin profile offset
        float marginSize;
        if (pageWidth >= pageHeight) {
            marginSize  = (printSize.height * imRes - rawMediaHeight) / 2.0f;
            offsetX     = (int)(borderSize.width * resolutionX);
            offsetY     = (int)marginSize;
        } else {
            marginSize  = (printSize.width * imRes - rawMediaWidth) / 2.0f;
            offsetX     = (int)marginSize;
            offsetY     = (int)(borderSize.height * resolutionX);
        }

        // Apply the stretching parameter and clipping offsets
        if ((borderSize.width != 0.0f) && (borderSize.height != 0.0f)) {
            scaled = false;
            clipX = 0;
            clipY = 0;
        }
        else {
            scaled  = true;
            clipX   = (offsetX <= 64) ? 0 : offsetX;
            clipY   = (offsetY <= 64) ? 0 : offsetY;
            offsetX = 0;
            offsetY = 0;
        }
    }

    // Set the reference to the main jobOptions instance
    public void a(JobOptions options) {
        jobOptions = options;
    }

    public String a() {
        String outputText = "";

        outputText += emptyText();

        // Send the character encoding declaration
        outputText += "@PJL SET STRINGCODESET=UTF8" + "\n";

        // The PJL job attributes fields identifying the user and host
        outputText += "@PJL SET USERNAME=\"" + userName + "\"" + "\n";
        outputText += "@PJL SET LMULTIPAGEPRINT=OFF" + "\n";
        outputText += "@PJL COMMENT " + printerModel + "\n";
        outputText += "@PJL LJOBINFO USERID=\"" + userName + "\" HOSTID=\"" + deviceModel + "\"" + "\n";

        // Submit the printer job name
        outputText += "@PJL SET JOBNAME=\"" + jobName + "\"" + "\n";

        // Set no timeout
        outputText += "@PJL SET TIMEOUT=0" + "\n";

        // Setup the color mode
        outputText += "@PJL SET LCOLORMODEL=" + colorModel + "\n";

        // Set the sharpening parameters
        outputText += "@PJL SET LSHARPEN=" + sharpenMode + "\n";

        // Set the print quality of our image
        outputText += "@PJL SET PRINTQUALITY=" + printQuality + "\n";

        // Set the automatic link option
        outputText += "@PJL SET LINKSET=" + linkSetting + "\n";

        // Set the eco mode for the printing
        outputText += "@PJL SET ECONOMODE=" + ecoMode + "\n";

        // Set the page mode on the printer
        outputText += "@PJL SET LPAGEMODE=" + pageMode + "\n";

        // Setup the collation
        outputText += "@PJL SET LCOLLATION=" + collation + "\n";

        // Turn the PAGEPROTEXT option off
        outputText += "@PJL SET PAGEPROTEXT=OFF" + "\n";

        // Set the resolution specification for the printer
        outputText += "@PJL SET RESOLUTION=" + resolutionX + "\n";

        return outputText;
    }

    public String b() {
        String outputText = "";

        outputText += emptyText();
        outputText += "@PJL LPORTROTATE" + "\n";
        outputText += emptyText();

        return outputText;
    }

    public byte[] c() {
        ArrayList<Byte> outputList = new ArrayList<Byte>();
        outputList.addAll(pclXlHeader());
        outputList.addAll(jobSetupCommand());
        outputList.addAll(sessionEndCommand());
        return AppUtils.listToByteArray(outputList);
    }

    public byte[] d() {
        ArrayList<Byte> outputList = new ArrayList<Byte>();
        outputList.addAll(mainSettingsCommand());
        outputList.addAll(unitScaleCommand());
        outputList.addAll(reservedBlockX());
        outputList.addAll(reservedBlockY());
        outputList.addAll(duplexSettingCommand());
        outputList.addAll(offsetCommand());
        return AppUtils.listToByteArray(outputList);
    }

    public byte[] e() {
        return AppUtils.listToByteArray(copiesBlock());
    }

    // A blank page: the page setup and the page end with no image between them
    public byte[] buildTrailerBytes() {
        ArrayList<Byte> outputList = new ArrayList<Byte>();
        outputList.addAll(AppUtils.byteArrayToList(d()));
        outputList.addAll(AppUtils.byteArrayToList(e()));
        return AppUtils.listToByteArray(outputList);
    }

    public byte[] f() {
        ArrayList<Byte> outputList = new ArrayList<Byte>();
        outputList.addAll(beginPageCommand());
        outputList.addAll(endJobCommand());
        return AppUtils.listToByteArray(outputList);
    }

    /*
     * Generate the command block for a single page
     */
    public byte[] a(int pageIndex) {
        ArrayList<Byte> outputList = new ArrayList<Byte>();
        outputList.addAll(reservedBlockB());
        outputList.addAll(pageClipCommand(pageIndex));
        outputList.addAll(imageCommand(pageIndex));
        outputList.addAll(rasterCommand(pageIndex));
        outputList.addAll(rasterSizeCommand(pageIndex));
        return AppUtils.listToByteArray(outputList);
    }

    /*
     * Page printing commands
     */
    
    // First tag of the closing sequence
    private ArrayList<Byte> beginPageCommand() {
        // Declare the byte sequence to be printed out
        byte[] result = {(byte)0x49};

        // Generate the tag
        ArrayList<Byte> command = new ArrayList<>();
        try {
            ArrayList<Byte> codeArray = AppUtils.byteArrayToList(result);
            command.addAll(codeArray);
        }
        catch (NullPointerException e) {
            // Handle this possible exception
            e.printStackTrace();
        }
        return command;
    }

    // Last tag of the closing sequence
    private ArrayList<Byte> endJobCommand() {
        // Declare the byte sequence to be printed out
        byte[] result = {(byte)0x42};

        // Generate the tag
        ArrayList<Byte> command = new ArrayList<>();
        try {
            ArrayList<Byte> codeArray = AppUtils.byteArrayToList(result);
            command.addAll(codeArray);
        }
        catch (NullPointerException e) {
            // Handle this possible exception
            e.printStackTrace();
        }
        return command;
    }

    // Clipping offset of the current page, advanced by the page height afterwards
    private ArrayList<Byte> pageClipCommand(int pageIndex) {
        // Tag of the clip command
        byte[] command  = {(byte)0xD3};

        // Generate the command sequence
        ArrayList<Byte> outputList = new ArrayList<Byte>();
        try {
            outputList.addAll(AppUtils.byteArrayToList(command));
            outputList.addAll(AppUtils.byteArrayToList(AppUtils.intToBytesPadded(clipX, 2)));
            outputList.addAll(AppUtils.byteArrayToList(AppUtils.intToBytesPadded(clipY, 2)));
            outputList.addAll(AppUtils.byteArrayToList(new byte[] {}));
            clipY += pageSettings.getPageHeight(pageIndex);
        }
        catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return outputList;
    }

    private ArrayList<Byte> imageCommand(int pageIndex) {
        // The byte sequence tag in the output text
        byte[] blockArg = {(byte)0xB0};

        // Specify the command sequence arguments involved here
        ArrayList<Byte> outputList = new ArrayList<Byte>();
        try {
            // Arguments of the command again
            outputList.addAll(reservedBlockC());
            outputList.addAll(reservedBlockD());
            outputList.addAll(pageWidthCommand());
            outputList.addAll(heightCommand(pageIndex));
            outputList.addAll(positionCommand(pageIndex));

            // Declare the section of this whole binary PJL command sequence
            outputList.addAll(AppUtils.byteArrayToList(blockArg));
        }
        catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return outputList;
    }

    private ArrayList<Byte> pageWidthCommand() {
        // Tag of the page width entry
        byte[] command = {(byte)0xC1};

        // Generate the required byte array for this command
        ArrayList<Byte> outputList = new ArrayList<Byte>();
        try {
            outputList.addAll(AppUtils.byteArrayToList(command));                               // Tag sequence start
            outputList.addAll(AppUtils.byteArrayToList(AppUtils.intToBytesPadded(pageSettings.getHeight(), 2)));
            outputList.addAll(AppUtils.byteArrayToList(new byte[] {}));                       // Data array end
        }
        catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return outputList;
    }

    private ArrayList<Byte> heightCommand(int pageIndex) {
        // Array of integer type used to declare the sequence
        byte[] command = {(byte)0xC1};

        // Generate the required byte array for this command
        ArrayList<Byte> outputList = new ArrayList<Byte>();
        try {
            // The command block defining the command that we will submit - for the contents of the page
            outputList.addAll(AppUtils.byteArrayToList(command));                               // Tag sequence start
            outputList.addAll(AppUtils.byteArrayToList(AppUtils.intToBytesPadded(pageSettings.getPageHeight(pageIndex), 2)));     // Job contents
            outputList.addAll(AppUtils.byteArrayToList(new byte[] {}));                       // Data array end
        }
        catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return outputList;
    }

    private ArrayList<Byte> positionCommand(int pageIndex) {
        // Info used to specify the command type
        byte[] command = {(byte)0xD1};

        // Command block arguments
        ArrayList<Byte> outputList = new ArrayList<Byte>();
        try {
            outputList.addAll(AppUtils.byteArrayToList(command));                               // Tag sequence start
            outputList.addAll(AppUtils.byteArrayToList(AppUtils.intToBytesPadded(pageSettings.getHeight(), 2)));
            outputList.addAll(AppUtils.byteArrayToList(AppUtils.intToBytesPadded(pageSettings.getPageHeight(pageIndex), 2)));
            outputList.addAll(AppUtils.byteArrayToList(new byte[] {}));                       // Data array end
        }
        catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return outputList;
    }

    private ArrayList<Byte> rasterCommand(int pageIndex) {
        // Arguments used to specify the command block
        byte[] command = {(byte) 0xB1};

        // Specify command block beginning
        ArrayList<Byte> outputList = new ArrayList<Byte>();
        try {
            // Specify command block arguments
            outputList.addAll(reservedBlockF());
            outputList.addAll(widthCommand(pageIndex));
            outputList.addAll(reservedBlockG());
            outputList.addAll(reservedBlockH());

            // Declare the section of this whole binary PJL command sequence
            outputList.addAll(AppUtils.byteArrayToList(command));
        }
        catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return outputList;
    }

    private ArrayList<Byte> widthCommand(int pageIndex) {
        // Used to identify the command we're dealing with
        byte[] command = {(byte)0xC1};

        // Specify the command block contents
        ArrayList<Byte> outputList = new ArrayList<Byte>();
        try {
            outputList.addAll(AppUtils.byteArrayToList(command));                               // Tag sequence start
            outputList.addAll(AppUtils.byteArrayToList(AppUtils.intToBytesPadded(pageSettings.getPageHeight(pageIndex), 2)));     // Job contents
            outputList.addAll(AppUtils.byteArrayToList(new byte[] {}));                       // Data array end
        }
        catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return outputList;
    }

    /*
     * Returns the empty prefix text used in the PJL strings
     */
    private String emptyText() {
        byte[] itemBytes = {};
        String outputText = null;
        try {
            outputText = new String(itemBytes, charset);
        }
        catch (UnsupportedEncodingException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return outputText;
    }

    private ArrayList<Byte> rasterSizeCommand(int pageIndex) {
        // The total number of bytes being printed out here
        byte[] pageBlockSize = {(byte)0xFA};

        // Command block size
        ArrayList<Byte> outputList = new ArrayList<Byte>();
        try {
            // Generate the command block entries
            outputList.addAll(AppUtils.byteArrayToList(pageBlockSize));
            outputList.addAll(AppUtils.byteArrayToList(AppUtils.intToBytesPadded(pageSettings.getPageFileSize(pageIndex), 4)));
        }
        catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return outputList;
    }

    /*
     * Header items used by the actual printing process
     */
    private ArrayList<Byte> pclXlHeader() {
        // Byte array for header declaration
        byte[] remainingText = {(byte)0x0A};

        // Build the required byte array
        try {
            ArrayList<Byte> outputList = new ArrayList<Byte>();
            outputList.addAll(AppUtils.byteArrayToList((new byte[] {})));
            outputList.addAll(AppUtils.byteArrayToList((new String("HP-PCL XL;2;1;Xcomment copyright(c) 1999 Microsoft Corporation")).getBytes()));
            outputList.addAll(AppUtils.byteArrayToList(remainingText));
            return outputList;
        }
        catch (NullPointerException e) {
            // Handle this exception
            return null;
        }
    }
    private ArrayList<Byte> jobSetupCommand() {
        // Body of the command sequence in question
        ArrayList<Byte> outputList = new ArrayList<Byte>();

        // Specify the argument sequence
        byte[] JobSetupTag = {(byte)0x41};

        // Generate the required command block
        outputList.addAll(pageSizeCommand());
        outputList.addAll(reservedBlockL());
        outputList.addAll(reservedBlockM());

        // Declare the section of this whole binary PJL command sequence
        try {
            outputList.addAll(AppUtils.byteArrayToList(JobSetupTag));
        }
        catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return outputList;
    }

    private ArrayList<Byte> pageSizeCommand() {
        // Specify the command block type
        ArrayList<Byte> outputList = new ArrayList<Byte>();
        byte[] tagResolution = {(byte)0xD1};

        // Declare the resolution fields that specify the page settings for printing
        try {
            outputList.addAll(AppUtils.byteArrayToList(tagResolution));
            outputList.addAll(AppUtils.byteArrayToList(AppUtils.intToBytesPadded(resolutionX, 2)));
            outputList.addAll(AppUtils.byteArrayToList(AppUtils.intToBytesPadded(resolutionY, 2)));
            outputList.addAll(AppUtils.byteArrayToList(new byte[] {}));
            return outputList;
        }
        catch (NullPointerException e) {
            // Handle this exception
            return null;
        }
    }
    
    // Reserved fields in the job setup command block
    private ArrayList<Byte> reservedBlockL() {
        // Reserved L declaration
        byte[] reservedTag = {};

        // Declare this field
        ArrayList<Byte> outputList = new ArrayList<Byte>();
        try {
            outputList.addAll(AppUtils.byteArrayToList(reservedTag));
        }
        catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return outputList;
    }

    private ArrayList<Byte> reservedBlockM() {
        // Declaration of the reserved uint
        byte[] reservedTag = {};

        // Specify the reserved field
        ArrayList<Byte> outputList = new ArrayList<Byte>();
        try {
            outputList.addAll(AppUtils.byteArrayToList(reservedTag));
        }
        catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return outputList;
    }

    // Closing tag of the header command block
    private ArrayList<Byte> sessionEndCommand() {
        // Declare the main command list
        ArrayList<Byte> header = new ArrayList<Byte>();
        byte[] tagEndSession = {(byte)0x48};

        // Populate the command block
        try {
            header.addAll(AppUtils.byteArrayToList(new byte[] {}));
            header.addAll(AppUtils.byteArrayToList(new byte[] {}));
            header.addAll(AppUtils.byteArrayToList(tagEndSession));
        }
        catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return header;
    }

    // Specifies certain underlying PCL XL protocol state variables
    private ArrayList<Byte> mainSettingsCommand() {
        // Setup the command block beginning
        byte[] tagCommandSetup = {(byte)0x43};

        ArrayList<Byte> param = new ArrayList<Byte>();
        try {
            // Generate the required fields
            param.addAll(reservedBlockP());
            param.addAll(reservedBlockQ());

            param.addAll(duplexCommand());
            param.addAll(trayCommand());
            param.addAll(copyCountCommand());
            // The scaling section is optional
            ArrayList<Byte> optionalParam = scaleCommand();
            if (!optionalParam.isEmpty())
                param.addAll(optionalParam);
            param.addAll(mediaNameCommand());

            // Closing tag of the command block
            param.addAll(AppUtils.byteArrayToList(tagCommandSetup));
        }
        catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return param;
    }

    // Reserved fields
    private ArrayList<Byte> reservedBlockP() {
        ArrayList<Byte> output = new ArrayList<Byte>();
        try {
            byte[] reserved = {};
            output.addAll(AppUtils.byteArrayToList(reserved));
        }
        catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return output;
    }

    private ArrayList<Byte> reservedBlockQ() {
        ArrayList<Byte> output = new ArrayList<Byte>();
        try {
            byte[] reserved = {};
            output.addAll(AppUtils.byteArrayToList(reserved));
        }
        catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return output;
    }
    
    // Specify the duplex mode
    private ArrayList<Byte> duplexCommand() {
        byte[] noDuplex = {};
        byte[] duplexLongSide = {};
        byte[] duplexShortSide = {};
        ArrayList<Byte> output = new ArrayList<Byte>();
        try {
            switch (duplexType) {
                case 0:
                    output.addAll(AppUtils.byteArrayToList(noDuplex));
                    break;

                case 1:
                    output.addAll(AppUtils.byteArrayToList(duplexLongSide));
                    break;

                case 2:
                    output.addAll(AppUtils.byteArrayToList(duplexShortSide));
                    break;

                default:
                    return output;
            }
        } catch (NullPointerException e) {
            // Handle the exception
            e.printStackTrace();
        }
        return output;
    }

    // Select the paper tray
    private ArrayList<Byte> trayCommand() {
        // Specify the command sequence that we need
        byte[] trayTag = {(byte)0xC0};
        ArrayList<Byte> output = new ArrayList<Byte>();

        try {
            // Specify the command block and select the paper tray
            output.addAll(AppUtils.byteArrayToList(trayTag));
            output.addAll(AppUtils.byteArrayToList(AppUtils.intToBytesPadded(trayCodes[trayIndex],1)));
            output.addAll(AppUtils.byteArrayToList(new byte[] {}));
        }
        catch (NullPointerException e) {
            // Handle the possible exception
            e.printStackTrace();
        }
        return output;
    }

    private ArrayList<Byte> copyCountCommand() {
        // Specify the command sequence that we need
        byte[] copyTag = {(byte)0xC1};
        ArrayList<Byte> output = new ArrayList<Byte>();

        // Command block contents
        try {
            output.addAll(AppUtils.byteArrayToList(copyTag));
            output.addAll(AppUtils.byteArrayToList(AppUtils.intToBytesPadded(copies, 2)));
            output.addAll(AppUtils.byteArrayToList(new byte[] {}));
        }
        catch (NullPointerException e){
            // Handle the possible exception
            e.printStackTrace();
        }
        return output;
    }

    // Specify the page borders scaling
    private ArrayList<Byte> scaleCommand() {
        // Convert the stretching request into an array
        ArrayList<Byte> output = new ArrayList<Byte>();
        byte[] stretching = {};
        if (scaled) {
            // Add the byte array to the output list
            try {
                output.addAll(AppUtils.byteArrayToList(stretching));
            }
            catch (NullPointerException e) {
                // Handle the exception
                e.printStackTrace();
            }
        }
        // Return either empty array or this list
        return output;
    }

    // Define media name selection command
    private ArrayList<Byte> mediaNameCommand() {
        ArrayList<Byte> output = new ArrayList<Byte>();
        try {
            output.addAll(AppUtils.byteArrayToList(new byte[] {}));
            output.addAll(AppUtils.byteArrayToList(AppUtils.intToBytesPadded(mediaNames.get(mediaIndex).length(), 1)));
            output.addAll(AppUtils.byteArrayToList(mediaNames.get(mediaIndex).getBytes()));
            output.addAll(AppUtils.byteArrayToList(new byte[] {}));
        }
        catch (NullPointerException e) {
            // Handle the exception
            e.printStackTrace();
        }
        return output;
    }
    
    // Specify the unit scale command
    private ArrayList<Byte> unitScaleCommand() {
        byte[] unitTag = {(byte)0xD5};
        ArrayList<Byte> output = new ArrayList<Byte>();
        try {
            output.addAll(AppUtils.byteArrayToList(unitTag));
            output.addAll(AppUtils.byteArrayToList(AppUtils.intToBytesPadded(0x3F800000, 4)));
            output.addAll(AppUtils.byteArrayToList(AppUtils.intToBytesPadded(0x3F800000, 4)));
            output.addAll(AppUtils.byteArrayToList(new byte[] {}));
        }
        catch (NullPointerException e) {
            // Handle the exception
            e.printStackTrace();
        }
        return output;
    }
    
    // Reserved block
    private ArrayList<Byte> reservedBlockX() {
        ArrayList<Byte> output = new ArrayList<Byte>();
        try {
            byte[] content = {};
            output.addAll(AppUtils.byteArrayToList(content));
        } catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return output;
    }
    
    // Reserved command block
    private ArrayList<Byte> reservedBlockY() {
        ArrayList<Byte> output = new ArrayList<Byte>();
        try {
            byte[] content = {};
            output.addAll(AppUtils.byteArrayToList(content));
        } catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return output;
    }
    
    // Specify what duplex mode of printing to do
    private ArrayList<Byte> duplexSettingCommand() {
        // Setup the duplex command segments
        byte[] duplexTag = {(byte)0xC0};
        byte[] noMarginBorder = {};
        byte[] leftRightOffset = {(byte)0xF8, 0x03};

        // Declare the output byte list
        ArrayList<Byte> output = new ArrayList<Byte>();
        try {
            output.addAll(AppUtils.byteArrayToList(duplexTag));
            output.addAll(AppUtils.byteArrayToList(AppUtils.intToBytesPadded(duplexSetting, 1)));
            ArrayList<Byte> marginArray;
            switch (duplexSetting) {
                case optionOne:
                    output.addAll(AppUtils.byteArrayToList(leftRightOffset));
                    output.addAll(AppUtils.byteArrayToList(duplexTag));
                    marginArray = AppUtils.byteArrayToList(AppUtils.intToBytesPadded(leftMargin, 1));
                    output.addAll(marginArray);
                    break;

                case optionThree:
                    output.addAll(AppUtils.byteArrayToList(leftRightOffset));
                    output.addAll(AppUtils.byteArrayToList(duplexTag));
                    marginArray = AppUtils.byteArrayToList(AppUtils.intToBytesPadded(topMargin, 2));
                    output.addAll(marginArray);
                    break;
            }
            output.addAll(AppUtils.byteArrayToList(noMarginBorder));
        } catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return output;
    }
    
    // Specify the page offset
    private ArrayList<Byte> offsetCommand() {
        byte[] offsetTag = {(byte)0xD3};
        ArrayList<Byte> offsetValue = new ArrayList<Byte>();
        try {
            offsetValue.addAll(AppUtils.byteArrayToList(offsetTag));
            offsetValue.addAll(AppUtils.byteArrayToList(AppUtils.intToBytesPadded(offsetX,2)));
            offsetValue.addAll(AppUtils.byteArrayToList(AppUtils.intToBytesPadded(offsetY,2)));
            offsetValue.addAll(AppUtils.byteArrayToList(new byte[] {}));
        }
        catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return offsetValue;
    }
    private ArrayList<Byte> reservedBlockB() {
        ArrayList<Byte> output = new ArrayList<Byte>();
        try {
            output.addAll(AppUtils.byteArrayToList(new byte[] {}));
        }
        catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return output;
    }
    private ArrayList<Byte> reservedBlockC() {
        ArrayList<Byte> output = new ArrayList<Byte>();
        try {
            byte[] valueSequence = {};
            output.addAll(AppUtils.byteArrayToList(valueSequence));
        }
        catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return output;
    }
    private ArrayList<Byte> reservedBlockD() {
        ArrayList<Byte> output = new ArrayList<Byte>();
        try {
            byte[] valueSequence = {};
            output.addAll(AppUtils.byteArrayToList(valueSequence));
        }
        catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return output;
    }
    
    private ArrayList<Byte> reservedBlockF() {
        ArrayList<Byte> output = new ArrayList<Byte>();
        try {
            byte[] sequence = {};
            output.addAll(AppUtils.byteArrayToList(sequence));
        }
        catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return output;
    }
    private ArrayList<Byte> reservedBlockG() {
        ArrayList<Byte> output = new ArrayList<Byte>();
        try {
            output.addAll(AppUtils.byteArrayToList((new byte[] {})));
        }
        catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return output;
    }
    private ArrayList<Byte> reservedBlockH() {
        ArrayList<Byte> output = new ArrayList<Byte>();
        try {
            byte[] sequence = {};
            output.addAll(AppUtils.byteArrayToList(sequence));
        }
        catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return output;
    }
    
    private ArrayList<Byte> copiesBlock() {
        // Copies block tag
        byte[] copiesBlockArg = {(byte)0x44};

        // Define a new command block
        ArrayList<Byte> outputList = new ArrayList<Byte>();
        try {
            outputList.addAll(copiesCommand());
            outputList.addAll(AppUtils.byteArrayToList(copiesBlockArg));
        }
        catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return outputList;
    }
    private ArrayList<Byte> copiesCommand() {
        // Command that declares the copies option
        byte[] command = {(byte)0xC1};

        // Generate the required byte array for this command
        ArrayList<Byte> outputList = new ArrayList<Byte>();
        try {
            outputList.addAll(AppUtils.byteArrayToList(command));                               // Tag sequence start
            outputList.addAll(AppUtils.byteArrayToList(AppUtils.intToBytesPadded(copies, 2)));                 // Job contents
            outputList.addAll(AppUtils.byteArrayToList(new byte[] {}));                       // Data array end
        }
        catch (NullPointerException e) {
            // Handle this exception
            e.printStackTrace();
        }
        return outputList;
    }

    // Logging related diagnostic data
    private final String logTag = "PrintCommand";

    /*
     * Various numeric constants used across the class code
     */
    private final int IMAGE_IMAGE = -1;
    // Values reached within the job settings arguments
    private final int       modeNone = 0x0;
    private final int       modeFirst = 0x1;
    private final int       modeSecond = 0x2;
    private final int       optionOne = 0x1;
    private final int       optionTwo = 0x2;
    private final int       optionThree = 0x3;
    private String          userName = "1ClickPrint";
    private String          deviceModel = Build.MODEL;
    private String          printerModel = "KODAK Verite";
    private String          colorModel = "";
    private String          sharpenMode = "OFF";
    private String          linkSetting = "AUTOMATIC";
    private String          ecoMode = "";
    private String		    pageMode = "NORMAL";
    private String          collation = "OFF";
    private String          printQuality = "AUTO";
    private ArrayList<String>
                            mediaNames;
    private ArrayList<PrintSettings.PaperSize>
                            mediaSizes;
    private ArrayList<PrintSettings.PaperSize>
                            mediaMargins;
    private int[]           trayCodes;
    private ArrayList<String>
                            qualityNames;
    private int             resolutionX = 600;
    private int             resolutionY = 600;
    private int             leftMargin = 0;
    private int             topMargin = 8;
    private int             offsetX = 80;
    private int             offsetY = 100;
    private int             clipX = 0;
    private int             clipY = 0;
    private int             duplexType = 0;
    private int             duplexSetting = 2;
    private int             copies = 1;
    private int             pageWidth = 0;
    private int             pageHeight = 0;
    private int             mediaIndex;
    private int             trayIndex = 0;
    private int             qualityIndex = 0;
    private int             orientation = 0;
    private boolean         scaled = false;
    SettingsManager         deviceManager;
    ArrayList<DetailSettings>
                            deviceList;
    DetailSettings          defaultDevice;
}
