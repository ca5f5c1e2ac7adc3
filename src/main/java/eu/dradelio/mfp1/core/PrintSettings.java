/*
 * Holds the fixed catalogue of paper sizes, paper types, print qualities and copy resize options
 * for three printer models, and turns per-model lists of string resource ids into parallel lists
 * of display names, short names, labels, device codes, dimensions, media codes or dpi values. A
 * single shared instance owns four master tables keyed by R.string ids, plus arrays for each model
 * naming which ids belong to its plain, Doc, Copy and Scan groups, and its quick and document
 * presets. Each public per-model method picks one of those arrays through a private switch on
 * model number 1, 2 or 3. It then passes the array to a lookup helper that walks it in order and
 * copies one field from the first master-table row with the same id. Presets for models one and
 * three depend on what RegionUtil.isAmericas() returns at the moment of each call. Localised names
 * need AppState.getMainActivity() to return an activity whose resources can be read.
 */
package eu.dradelio.mfp1.core;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.ui.components.AppState;
import eu.dradelio.mfp1.ui.components.RegionUtil;
import java.util.ArrayList;

/**
 * Shared catalogue object. Every table is an instance field, so the tables are built once per
 * instance and rebuilt only after clearInstance and a new getInstance call. The value classes
 * below are non-static inner classes, so each PaperSize, PaperSizeEntry, PaperType, Quality and
 * CopyResize object belongs to the PrintSettings instance whose table initialiser created it.
 */
public class PrintSettings {

    // singleton
    private static PrintSettings instance = null;

    /**
     * Package-private; code outside eu.dradelio.mfp1.core goes through getInstance.
     */
    PrintSettings(){

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call
     * until clearInstance runs. Building it runs every table initialiser below in declaration
     * order, including the DetailSettings and package-level PaperSize presets.
     */
    public static PrintSettings getInstance(){
        if(instance == null){
            instance = new PrintSettings();
        }
        return instance;
    }

    /**
     * Drops the shared reference so that the next getInstance call builds a fresh object with
     * fresh tables. Objects already handed out, such as the entries inside returned lists, stay
     * usable but are no longer the ones the singleton holds.
     */
    public static void clearInstance(){
        instance = null;
    }


// Common purpose values
    public class PaperSize{
        /**
         * Width and height of one paper size, matching the figures in the row's label; the "4 X 6
         * in" rows store 4 and 6. Inside PrintSettings this member class hides the package-level
         * eu.dradelio.mfp1.core.PaperSize, which is why the document preset arrays spell that
         * class out in full.
         */
        public float width;
        public float height;

        /**
         * Called by the table initialisers in this class. Because this is an inner class, an
         * instance can only be created together with an enclosing PrintSettings object.
         */
        PaperSize(float width, float height){
            this.width = width;
            this.height = height;
        }
    }

    /**
     * One row of the paperSizes table that follows. Rows are matched by resourceId, and every
     * lookup helper stops at the first match, so a later row that repeated an id could never be
     * reached. Several rows share the same label, code and dimensions and differ only in their ids
     * and borderlessSize, for example paper_in4x6 and paper_in4x6b, or paper_in4x6 and paper_kg.
     */
    public class PaperSizeEntry{
        /**
         * Key used by every lookup and stored in the model arrays. The names methods also read
         * this id as the resource for the full localised name.
         */
        public int resourceId;
        /**
         * Resource for the abbreviated name, which the ResourceNames methods read in place of
         * resourceId.
         */
        public int shortResourceId;
        /**
         * Fixed text returned unchanged by paperSizeLabelsOf. It is not localised and not unique:
         * "4 X 6 in" appears on four rows and "A4" on two.
         */
        public String label;
        /**
         * Device code returned by paperSizeCodesOf. The double quotes are part of the value, so
         * the A4 row yields A4 wrapped in quotes. Rows without a code, such as the none and folio
         * rows, still add an element to the result, so positions stay aligned with the ids.
         */
        public String code;
        public PaperSize paperSize;
        /**
         * Second pair of values in each row, returned by paperSizeBorderlessOf. Rows whose id ends
         * in b, such as paper_letterb, hold 0 and 0, while their plain twins hold 0.166 and 0.166.
         * The A4 row is the only one with unequal values, 0.166 and 0.133.
         */
        public PaperSize borderlessSize;

        PaperSizeEntry(int resourceId, int shortResourceId, String label,  String code, PaperSize paperSize, PaperSize borderlessSize){
            this.resourceId = resourceId;
            this.shortResourceId = shortResourceId;
            this.label = label;
            this.code = code;
            this.paperSize = paperSize;
            this.borderlessSize = borderlessSize;
        }
    }

    // All paper sizes
    private final PaperSizeEntry[] paperSizes = {
            new PaperSizeEntry(
                    R.string.none,
                    R.string.none,
                    "None",
                    "",
                    new PrintSettings.PaperSize(0.0f, 0.0f),
                    new PrintSettings.PaperSize(0.166f, 0.166f)),
            new PaperSizeEntry(
                    R.string.paper_in4x6,
                    R.string.paper_in4x6_s,
                    "4 X 6 in",
                    "\"PHOTO4X6\"",
                    new PrintSettings.PaperSize(4f, 6f),
                    new PrintSettings.PaperSize(0.166f, 0.166f)),
            new PaperSizeEntry(
                    R.string.paper_in4x6b,
                    R.string.paper_in4x6b_s,
                    "4 X 6 in",
                    "\"PHOTO4X6\"",
                    new PrintSettings.PaperSize(4f, 6f),
                    new PrintSettings.PaperSize(0.0f, 0.0f)),
            new PaperSizeEntry(
                    R.string.paper_in3x5,
                    R.string.paper_in3x5_s,
                    "INDEX CARD",
                    "\"PHOTO3X5\"",
                    new PrintSettings.PaperSize(3f, 5f),
                    new PrintSettings.PaperSize(0.166f, 0.166f)),
            new PaperSizeEntry(
                    R.string.paper_in5x7,
                    R.string.paper_in5x7_s,
                    "2L",
                    "\"2L\"",
                    new PrintSettings.PaperSize(5f, 7f),
                    new PrintSettings.PaperSize(0.166f, 0.166f)),
            new PaperSizeEntry(
                    R.string.paper_in5x7b,
                    R.string.paper_in5x7b_s,
                    "2L",
                    "\"2L\"",
                    new PrintSettings.PaperSize(5f, 7f),
                    new PrintSettings.PaperSize(0f, 0f)),
            new PaperSizeEntry(
                    R.string.paper_in3_5x5,
                    R.string.paper_in3_5x5_s,
                    "L",
                    "\"L\"",
                    new PrintSettings.PaperSize(3.5f, 5f),
                    new PrintSettings.PaperSize(0.166f, 0.166f)),
            new PaperSizeEntry(
                    R.string.paper_in3_5x5b,
                    R.string.paper_in3_5x5b_s,
                    "L",
                    "\"L\"",
                    new PrintSettings.PaperSize(3.5f, 5f),
                    new PrintSettings.PaperSize(0f, 0f)),
            new PaperSizeEntry(
                    R.string.paper_letter,
                    R.string.paper_letter_s,
                    "LETTER",
                    "\"LETTER\"",
                    new PrintSettings.PaperSize(8.5f, 11f),
                    new PrintSettings.PaperSize(0.166f, 0.166f)),
            new PaperSizeEntry(
                    R.string.paper_letterb,
                    R.string.paper_letterb_s,
                    "LETTER",
                    "\"LETTER\"",
                    new PrintSettings.PaperSize(8.5f, 11f),
                    new PrintSettings.PaperSize(0f, 0f)),
            new PaperSizeEntry(
                    R.string.paper_legal,
                    R.string.paper_legal_s,
                    "LEGAL",
                    "\"LEGAL\"",
                    new PrintSettings.PaperSize(8.5f, 14f),
                    new PrintSettings.PaperSize(0.166f, 0.166f)),
            new PaperSizeEntry(
                    R.string.paper_executive,
                    R.string.paper_executive_s,
                    "EXEC",
                    "\"EXECUTIVE\"",
                    new PrintSettings.PaperSize(7.25f, 10.5f),
                    new PrintSettings.PaperSize(0.166f, 0.166f)),
            new PaperSizeEntry(
                    R.string.paper_statement,
                    R.string.paper_statement_s,
                    "HLT",
                    "\"STATEMENT\"",
                    new PrintSettings.PaperSize(5.5f, 8.5f),
                    new PrintSettings.PaperSize(0.166f, 0.166f)),
            new PaperSizeEntry(
                    R.string.paper_folio,
                    R.string.paper_folio_s,
                    "FOLIO",
                    "",
                    new PrintSettings.PaperSize(8.5f, 13f),
                    new PrintSettings.PaperSize(0.166f, 0.166f)),
            new PaperSizeEntry(
                    R.string.paper_a4,
                    R.string.paper_a4_s,
                    "A4",
                    "\"A4\"",
                    new PrintSettings.PaperSize(8.267f, 11.692f),
                    new PrintSettings.PaperSize(0.166f, 0.133f)),
            new PaperSizeEntry(
                    R.string.paper_a4b,
                    R.string.paper_a4b_s,
                    "A4",
                    "\"A4\"",
                    new PrintSettings.PaperSize(8.267f, 11.692f),
                    new PrintSettings.PaperSize(0f, 0f)),
            new PaperSizeEntry(
                    R.string.paper_jisb5,
                    R.string.paper_jisb5_s,
                    "JIS B5",
                    "\"JB5\"",
                    new PrintSettings.PaperSize(7.165f, 10.118f),
                    new PrintSettings.PaperSize(0.166f, 0.166f)),
            new PaperSizeEntry(
                    R.string.paper_a5,
                    R.string.paper_a5_s,
                    "A5",
                    "\"A5\"",
                    new PrintSettings.PaperSize(5.826f, 8.267f),
                    new PrintSettings.PaperSize(0.166f, 0.166f)),
            new PaperSizeEntry(
                    R.string.paper_a5b,
                    R.string.paper_a5b_s,
                    "A5",
                    "\"A5\"",
                    new PrintSettings.PaperSize(5.826f, 8.267f),
                    new PrintSettings.PaperSize(0f, 0f)),
            new PaperSizeEntry(
                    R.string.paper_jisb6,
                    R.string.paper_jisb6_s,
                    "JIS B6",
                    "",
                    new PrintSettings.PaperSize(5.039f, 7.165f),
                    new PrintSettings.PaperSize(0.166f, 0.166f)),
            new PaperSizeEntry(
                    R.string.paper_b6,
                    R.string.paper_b6_s,
                    "B6",
                    "",
                    new PrintSettings.PaperSize(4.921f, 6.929f),
                    new PrintSettings.PaperSize(0.166f, 0.166f)),
            new PaperSizeEntry(
                    R.string.paper_a6,
                    R.string.paper_a6_s,
                    "A6",
                    "\"A6\"",
                    new PrintSettings.PaperSize(4.133f, 5.826f),
                    new PrintSettings.PaperSize(0.166f, 0.166f)),
            new PaperSizeEntry(
                    R.string.paper_a6b,
                    R.string.paper_a6b_s,
                    "A6",
                    "\"A6\"",
                    new PrintSettings.PaperSize(4.133f, 5.826f),
                    new PrintSettings.PaperSize(0f, 0f)),
            new PaperSizeEntry(
                    R.string.paper_hagaki,
                    R.string.paper_hagaki_s,
                    "JPOST",
                    "\"POSTCARD\"",
                    new PrintSettings.PaperSize(3.937f, 5.826f),
                    new PrintSettings.PaperSize(0.166f, 0.166f)),
            new PaperSizeEntry(
                    R.string.paper_hagakib,
                    R.string.paper_hagakib_s,
                    "JPOST",
                    "\"POSTCARD\"",
                    new PrintSettings.PaperSize(3.937f, 5.826f),
                    new PrintSettings.PaperSize(0.0f, 0.0f)),
            new PaperSizeEntry(
                    R.string.paper_env10,
                    R.string.paper_env10_s,
                    "COM10",
                    "\"ENV_10\"",
                    new PrintSettings.PaperSize(4.125f, 9.5f),
                    new PrintSettings.PaperSize(0.166f, 0.166f)),
            new PaperSizeEntry(
                    R.string.paper_envDL,
                    R.string.paper_envDL_s,
                    "DL",
                    "\"ENV_DL\"",
                    new PrintSettings.PaperSize(4.33f, 8.661f),
                    new PrintSettings.PaperSize(0.166f, 0.166f)),
            new PaperSizeEntry(
                    R.string.paper_envC5,
                    R.string.paper_envC5_s,
                    "C5",
                    "\"ENV_C5\"",
                    new PrintSettings.PaperSize(6.377f, 9.015f),
                    new PrintSettings.PaperSize(0.166f, 0.166f)),
            new PaperSizeEntry(
                    R.string.paper_b5,
                    R.string.paper_b5_s,
                    "B5",
                    "",
                    new PrintSettings.PaperSize(6.929f, 9.842f),
                    new PrintSettings.PaperSize(0.166f, 0.166f)),
            new PaperSizeEntry(
                    R.string.paper_w_hagaki,
                    R.string.paper_w_hagaki_s,
                    "JPOSTD",
                    "\"WPOSTCARD\"",
                    new PrintSettings.PaperSize(5.826f,7.874f),
                    new PrintSettings.PaperSize(0.166f, 0.166f)),
            new PaperSizeEntry(
                    R.string.paper_kg,
                    R.string.paper_kg_s,
                    "4 X 6 in",
                    "\"PHOTO4X6\"",
                    new PrintSettings.PaperSize(4.0f,6.0f),
                    new PrintSettings.PaperSize(0.166f, 0.166f)),
            new PaperSizeEntry(
                    R.string.paper_kgb,
                    R.string.paper_kgb_s,
                    "4 X 6 in",
                    "\"PHOTO4X6\"",
                    new PrintSettings.PaperSize(4.0f,6.0f),
                    new PrintSettings.PaperSize(0.0f, 0.0f)),
            new PaperSizeEntry(
                    R.string.paper_in8x10,
                    R.string.paper_in8x10_s,
                    "8 X 10 in",
                    "\"MUTSUGIRI\"",
                    new PrintSettings.PaperSize(8.0f,10.0f),
                    new PrintSettings.PaperSize(0.166f, 0.166f)),
            new PaperSizeEntry(
                    R.string.paper_chou3,
                    R.string.paper_chou3_s,
                    "CHOKEI 3",
                    "\"CHOU3\"",
                    new PrintSettings.PaperSize(4.724f,9.251f),
                    new PrintSettings.PaperSize(0.166f, 0.166f)),
            new PaperSizeEntry(
                    R.string.paper_chou4,
                    R.string.paper_chou4_s,
                    "CHOKEI 4",
                    "\"CHOU4\"",
                    new PrintSettings.PaperSize(3.543f,8.07f),
                    new PrintSettings.PaperSize(0.166f, 0.166f)),
            new PaperSizeEntry(
                    R.string.paper_you4,
                    R.string.paper_you4_s,
                    "YOUKEI 4",
                    "\"YOU4\"",
                    new PrintSettings.PaperSize(4.133f,9.251f),
                    new PrintSettings.PaperSize(0.166f, 0.166f)),
    };

    // Paper types
    public class PaperType{
        /**
         * One row of the paperTypes table. As with paper sizes, resourceId is the lookup key and
         * the source of the full localised name, and shortResourceId feeds the ResourceNames
         * methods.
         */
        public int resourceId;
        public int shortResourceId;
        /**
         * Numeric code collected by paperTypeMediaCodesOf. The table values lie between 209 and
         * 255 and are all distinct and non-zero, so a 0 in that method's result can only mean a
         * slot that was not filled.
         */
        public int mediaCode;
        /**
         * Quoted device label returned by paperTypeLabelsOf; the plain row, for example, gives
         * PLAIN inside double quotes. The text is not localised.
         */
        public String label;

        PaperType(int resourceId, int shortResourceId, int mediaCode, String label){
            this.resourceId = resourceId;
            this.shortResourceId = shortResourceId;
            this.mediaCode = mediaCode;
            this.label = label;
        }
    }

    // All paper types
    private final PaperType[] paperTypes = {
            new PaperType(
                    R.string.papertype_plain,
                    R.string.papertype_plain_s,
                    255,
                    "\"PLAIN\""),
            new PaperType(
                    R.string.papertype_label,
                    R.string.papertype_label_s,
                    253,
                    "\"LABELS\""),
            new PaperType(
                    R.string.papertype_env,
                    R.string.papertype_env_s,
                    247,
                    "\"ENVELOPE\""),
            new PaperType(
                    R.string.papertype_glossy_photo,
                    R.string.papertype_glossy_photo_s,
                    221,
                    "\"GLOSSY_PAPER\""),
            new PaperType(
                    R.string.papertype_matte_photo,
                    R.string.papertype_matte_photo_s,
                    220,
                    "\"MATTE_PHOTO\""),
            new PaperType(
                    R.string.papertype_light,
                    R.string.papertype_light_s,
                    237,
                    ""),
            new PaperType(
                    R.string.papertype_heavy,
                    R.string.papertype_heavy_s,
                    238,
                    ""),
            new PaperType(
                    R.string.papertype_photo,
                    R.string.papertype_photo_s,
                    214,
                    "\"PHOTO_PAPER\""),
            new PaperType(
                    R.string.papertype_hagaki_g,
                    R.string.papertype_hagaki_g_s,
                    213,
                    "\"HAGAKI_GLOSSY\""),
            new PaperType(
                    R.string.papertype_hagaki_i,
                    R.string.papertype_hagaki_i_s,
                    212,
                    "\"HAGAKI_INKJET\""),
            new PaperType(
                    R.string.papertype_hagaki_a,
                    R.string.papertype_hagaki_a_s,
                    209,
                    "\"HAGAKI_ADDRESS\""),
            new PaperType(
                    R.string.papertype_iron,
                    R.string.papertype_iron_s,
                    215,
                    "\"IRON_ON_TRANSFER\""),
            new PaperType(
                    R.string.papertype_label_g,
                    R.string.papertype_label_g_s,
                    211,
                    "\"LABELS_GLOSSY\""),
            new PaperType(
                    R.string.papertype_label_i,
                    R.string.papertype_label_i_s,
                    210,
                    "\"LABELS_INKJET\"")
    };

    /**
     * One row of the qualities table. The automatic and res_best rows both carry the label HIGH
     * and 600 dpi, so code that maps a label or dpi back to a row cannot tell them apart. Normal
     * is also 600; only draft differs, at 300.
     */
    public class Quality{
        public int resourceId;
        public String label;
        /**
         * Resolution returned by qualityDpiOf, boxed into an Integer list in id order.
         */
        public int dpi;

        Quality(int resourceId, String label, int dpi){
            this.resourceId = resourceId;
            this.label = label;
            this.dpi = dpi;
        }
    }

// Print qualities
    private final Quality[] qualities = {
            new Quality(
                    R.string.automatic,
                    "HIGH",
                    600),
            new Quality(
                    R.string.normal,
                    "NORMAL",
                    600),
            new Quality(
                    R.string.res_best,
                    "HIGH",
                    600),
            new Quality(
                    R.string.draft,
                    "DRAFT",
                    300)
    };

    /**
     * One row of the copyResizes table. Its label is the percentage as text, for example 141 for
     * copy_resize_a4_141, and the custom row carries no percentage. Lookups follow the order of
     * the model's id array, not the table, so custom comes out last for every model even though it
     * is second in this table.
     */
    public class CopyResize{
        public int resourceId;
        public String label;

        CopyResize(int resourceId, String label){
            this.resourceId = resourceId;
            this.label = label;
        }
    }

    // All copy resize options
    private final CopyResize[] copyResizes = {
            // Universal
            new CopyResize(R.string.copy_resize_all_100, "100"),
            new CopyResize(R.string.copy_resize_all_custom, ""),
            // Letter
            new CopyResize(R.string.copy_resize_letter_130, "130"),
            new CopyResize(R.string.copy_resize_letter_104, "104"),
            new CopyResize(R.string.copy_resize_letter_97, "97"),
            new CopyResize(R.string.copy_resize_letter_93, "93"),
            new CopyResize(R.string.copy_resize_letter_85, "85"),
            // A4
            new CopyResize(R.string.copy_resize_a4_141, "141"),
            new CopyResize(R.string.copy_resize_a4_115, "115"),
            new CopyResize(R.string.copy_resize_a4_86, "86"),
            new CopyResize(R.string.copy_resize_a4_70, "70"),

    };

// Model One values

    // Size and groups
    private final int[] modelOnePaperSizeIds = {
            R.string.none,
            R.string.paper_in4x6,
            R.string.paper_in4x6b,
            R.string.paper_in3x5,
            R.string.paper_in5x7,
            R.string.paper_in5x7b,
            R.string.paper_in3_5x5,
            R.string.paper_in3_5x5b,
            R.string.paper_letter,
            R.string.paper_letterb,
            R.string.paper_legal,
            R.string.paper_executive,
            R.string.paper_statement,
            R.string.paper_a4,
            R.string.paper_a4b,
            R.string.paper_jisb5,
            R.string.paper_a5,
            R.string.paper_a5b,
            R.string.paper_a6,
            R.string.paper_a6b,
            R.string.paper_hagaki,
            R.string.paper_hagakib,
            R.string.paper_env10,
            R.string.paper_envDL,
            R.string.paper_envC5
    };

    // Type and groups
    private final int[] modelOnePaperTypeIds = {
            R.string.papertype_plain,
            R.string.papertype_label,
            R.string.papertype_env,
            R.string.papertype_glossy_photo,
            R.string.papertype_matte_photo
    };

    /**
     * Model one presets returned while RegionUtil.isAmericas() is true. In each preset the third
     * value equals the position of the named size in modelOnePaperSizeIds once its leading none
     * entry is skipped (in4x6b 1, letterb 8, letter 7), and the fourth equals the position of the
     * type in modelOnePaperTypeIds (glossy 3, plain 0). The alt array below follows the same
     * scheme, with a4b at 13 and a4 at 12. Reordering either list shifts what these numbers point
     * at.
     */
    private final DetailSettings[] modelOneQuickSettings = {
            new DetailSettings(
                    1,
                    R.string.quick_setting_in4x6b_glossy, // resourceId
                    1,
                    3,
                    2),
            new DetailSettings(
                    1,
                    R.string.quick_setting_letterb_glossy, // resourceId
                    8,
                    3,
                    2),
            new DetailSettings(
                    1,
                    R.string.quick_setting_letter_plain, // resourceId
                    7,
                    0,
                    1)
    };

    // Alternative region
    private final DetailSettings[] modelOneQuickSettingsAlt = {
            new DetailSettings(
                    1,
                    R.string.quick_setting_in4x6b_glossy, // resourceId
                    1,
                    3,
                    2),

            new DetailSettings(
                    1,
                    R.string.quick_setting_a4b_glossy, //  resourceId
                    13,
                    3,
                    2),
            new DetailSettings(
                    1,
                    R.string.quick_setting_a4_plain, //  resourceId
                    12,
                    0,
                    1)
    };


    /**
     * This list has no none entry and puts office sizes first, so its positions differ from
     * modelOnePaperSizeIds. The core.PaperSize values refer to this order.
     */
    private final int[] modelOneDocPaperSizeIds = {
            R.string.paper_letter,
            R.string.paper_letterb,
            R.string.paper_legal,
            R.string.paper_executive,
            R.string.paper_statement,
            R.string.paper_a4,
            R.string.paper_a4b,
            R.string.paper_jisb5,
            R.string.paper_a5,
            R.string.paper_a5b,
            R.string.paper_a6,
            R.string.paper_a6b,
            R.string.paper_in4x6,
            R.string.paper_in4x6b,
            R.string.paper_in3x5,
            R.string.paper_in5x7,
            R.string.paper_in5x7b,
            R.string.paper_in3_5x5,
            R.string.paper_in3_5x5b,
            R.string.paper_hagaki,
            R.string.paper_hagakib
    };

    /**
     * Paper types offered for model one documents, looked up in paperTypes by
     * docPaperNamesForModel; a subset of the plain model one types with label and envelope left
     * out.
     */
    private final int[] modelOneDocPaperTypeIds = {
            R.string.papertype_plain,
            R.string.papertype_glossy_photo,
            R.string.papertype_matte_photo
    };

    /**
     * Model one document presets for the Americas. The third value is 0, the letter row of
     * modelOneDocPaperSizeIds; in the alt pair below it is 5, the A4 row. The last value is 0 for
     * the one-sided preset and 1 for the two-sided one.
     */
    private final eu.dradelio.mfp1.core.PaperSize[] modelOneDocSettings = {
            new eu.dradelio.mfp1.core.PaperSize(1, R.string.doc_quick_letter_color_1side, 0, 0, 0, 0),
            new eu.dradelio.mfp1.core.PaperSize(1, R.string.doc_quick_letter_color_2side, 0, 0, 0, 1)
    };

    // Alt region
    private final eu.dradelio.mfp1.core.PaperSize[] modelOneDocSettingsAlt = {
            new eu.dradelio.mfp1.core.PaperSize(1, R.string.doc_quick_A4_color_1side, 5, 0, 0, 0),
            new eu.dradelio.mfp1.core.PaperSize(1, R.string.doc_quick_A4_color_2side, 5, 0, 0, 1)
    };


    /**
     * Model one copy sizes: one version of each size, with no none row and no b rows. It is
     * identical to modelOneScanPaperSizeIds, and copyPaperNamesForModel and copyPaperCodesForModel
     * both read it, so their results line up index by index.
     */
    private final int[] modelOneCopyPaperSizeIds = {
            R.string.paper_letter,
            R.string.paper_legal,
            R.string.paper_executive,
            R.string.paper_statement,
            R.string.paper_a4,
            R.string.paper_jisb5,
            R.string.paper_a5,
            R.string.paper_a6,
            R.string.paper_in4x6,
            R.string.paper_in3x5,
            R.string.paper_in5x7,
            R.string.paper_in3_5x5,
            R.string.paper_hagaki,
            R.string.paper_env10,
            R.string.paper_envDL,
            R.string.paper_envC5
    };

    /**
     * Model one copy paper types, the same entries and order as modelOnePaperTypeIds. Both
     * copyPaperTypeNamesForModel and copyPaperTypeLabelsForModel read it, so their results line up
     * index by index.
     */
    private final int[] modelOneCopyPaperTypeIds = {
            R.string.papertype_plain,
            R.string.papertype_label,
            R.string.papertype_env,
            R.string.papertype_glossy_photo,
            R.string.papertype_matte_photo
    };

    /**
     * Model one resize choices: 100, then the letter percentages from largest to smallest, then
     * custom. Results keep this order, so position 1 gives the label 130 and the last position
     * gives the custom row.
     */
    private final int[] modelOneCopyResizeIds = {
            R.string.copy_resize_all_100,
            R.string.copy_resize_letter_130,
            R.string.copy_resize_letter_104,
            R.string.copy_resize_letter_97,
            R.string.copy_resize_letter_93,
            R.string.copy_resize_letter_85,
            R.string.copy_resize_all_custom
    };

    /**
     * Model one scan sizes, identical to the copy list. scanPaperSizeNamesForModel,
     * scanPaperSizeResourceNamesForModel and scanPaperSizeCodesForModel all read it, so their
     * results stay aligned.
     */
    private final int[] modelOneScanPaperSizeIds = {
            R.string.paper_letter,
            R.string.paper_legal,
            R.string.paper_executive,
            R.string.paper_statement,
            R.string.paper_a4,
            R.string.paper_jisb5,
            R.string.paper_a5,
            R.string.paper_a6,
            R.string.paper_in4x6,
            R.string.paper_in3x5,
            R.string.paper_in5x7,
            R.string.paper_in3_5x5,
            R.string.paper_hagaki,
            R.string.paper_env10,
            R.string.paper_envDL,
            R.string.paper_envC5
    };

    /**
     * Model one scan paper types, the same content as the copy list. The scan names, short names
     * and label methods read it.
     */
    private final int[] modelOneScanPaperTypeIds = {
            R.string.papertype_plain,
            R.string.papertype_label,
            R.string.papertype_env,
            R.string.papertype_glossy_photo,
            R.string.papertype_matte_photo
    };

// Each model has its own quality list

    private final int[] modelOneQualityIds = {
            R.string.automatic,
            R.string.normal,
            R.string.res_best,
            R.string.draft
    };


// Model Two values
    // Size and groups
    private final int[] modelTwoPaperSizeIds = {
            R.string.none,
            R.string.paper_in3_5x5,
            R.string.paper_in3_5x5b,
            R.string.paper_in5x7,
            R.string.paper_in5x7b,
            R.string.paper_a4,
            R.string.paper_a4b,
            R.string.paper_hagaki,
            R.string.paper_hagakib,
            R.string.paper_w_hagaki,
            R.string.paper_jisb5,
            R.string.paper_a5,
            R.string.paper_a6,
            R.string.paper_kg,
            R.string.paper_kgb,
            R.string.paper_in8x10,
            R.string.paper_chou3,
            R.string.paper_chou4,
            R.string.paper_you4,
            R.string.paper_letter,
            R.string.paper_letterb,
            R.string.paper_legal
    };

    // Type and groups
    private final int[] modelTwoPaperTypeIds = {
            R.string.papertype_plain,
            R.string.papertype_glossy_photo,
            R.string.papertype_hagaki_a,
            R.string.papertype_hagaki_i,
            R.string.papertype_hagaki_g,
            R.string.papertype_photo,
            R.string.papertype_matte_photo,
            R.string.papertype_env,
            R.string.papertype_label_i,
            R.string.papertype_label_g
    };

    /**
     * Model two presets, returned in every region. The same alignment holds here: with none
     * skipped, modelTwoPaperSizeIds gives in3_5x5b 1, a4 4, a4b 5, hagaki 6 and hagakib 7, and
     * modelTwoPaperTypeIds gives plain 0, glossy 1, hagaki_i 3 and hagaki_g 4. These match the
     * third and fourth values of the presets.
     */
    private final DetailSettings[] modelTwoQuickSettings = {
            new DetailSettings(
                    2,
                    R.string.quick_setting_in3_5x5b_glossy, // resId
                    1,
                    1,
                    2),
            new DetailSettings(
                    2,
                    R.string.quick_setting_a4b_glossy, // resId
                    5,
                    1,
                    2),
            new DetailSettings(
                    2,
                    R.string.quick_setting_hagaki_hagaki_i, // resId
                    6,
                    3,
                    1),
            new DetailSettings(
                    2,
                    R.string.quick_setting_hagakib_hagaki_g, // resId
                    7,
                    4,
                    2),
            new DetailSettings(
                    2,
                    R.string.quick_setting_a4_plain2, // resId
                    4,
                    0,
                    1)
    };

    /**
     * Model two document sizes: the entries of modelTwoPaperSizeIds without none and the chou3,
     * chou4 and you4 rows, with the A4 pair moved to the front. Its positions therefore differ
     * from those used by the quick presets: A4 is 0 here but 4 there.
     */
    private final int[] modelTwoDocPaperSizeIds = {
            R.string.paper_a4,
            R.string.paper_a4b,
            R.string.paper_in3_5x5,
            R.string.paper_in3_5x5b,
            R.string.paper_in5x7,
            R.string.paper_in5x7b,
            R.string.paper_hagaki,
            R.string.paper_hagakib,
            R.string.paper_w_hagaki,
            R.string.paper_jisb5,
            R.string.paper_a5,
            R.string.paper_a6,
            R.string.paper_kg,
            R.string.paper_kgb,
            R.string.paper_in8x10,
            R.string.paper_letter,
            R.string.paper_letterb,
            R.string.paper_legal
    };

    /**
     * Model two document paper types: the first seven entries of modelTwoPaperTypeIds, leaving out
     * envelope and the two label types.
     */
    private final int[] modelTwoDocPaperTypeIds = {
            R.string.papertype_plain,
            R.string.papertype_glossy_photo,
            R.string.papertype_hagaki_a,
            R.string.papertype_hagaki_i,
            R.string.papertype_hagaki_g,
            R.string.papertype_photo,
            R.string.papertype_matte_photo
    };

    /**
     * Model two document presets, used in every region. The third value 0 is the A4 row of
     * modelTwoDocPaperSizeIds, and the last value is 0 for one side and 1 for two sides.
     */
    private final eu.dradelio.mfp1.core.PaperSize[] modelTwoDocSettings = {
            new eu.dradelio.mfp1.core.PaperSize(2, R.string.doc_quick_A4_color_1side, 0, 0, 0, 0),
            new eu.dradelio.mfp1.core.PaperSize(2, R.string.doc_quick_A4_color_2side, 0, 0, 0, 1)
    };

    /**
     * Model two copy sizes: seven single-version entries with A4 first, read by both
     * copyPaperNamesForModel and copyPaperCodesForModel.
     */
    private final int[] modelTwoCopyPaperSizeIds = {
            R.string.paper_a4,
            R.string.paper_in3_5x5,
            R.string.paper_in5x7,
            R.string.paper_hagaki,
            R.string.paper_jisb5,
            R.string.paper_kg,
            R.string.paper_letter,
    };

    /**
     * Model two copy paper types, identical to modelTwoPaperTypeIds.
     */
    private final int[] modelTwoCopyPaperTypeIds = {
            R.string.papertype_plain,
            R.string.papertype_glossy_photo,
            R.string.papertype_hagaki_a,
            R.string.papertype_hagaki_i,
            R.string.papertype_hagaki_g,
            R.string.papertype_photo,
            R.string.papertype_matte_photo,
            R.string.papertype_env,
            R.string.papertype_label_i,
            R.string.papertype_label_g
    };

    /**
     * Model two places the A4 percentages 141, 115, 86 and 70 between 100 and custom, where model
     * one uses the letter set.
     */
    private final int[] modelTwoCopyResizeIds = {
            R.string.copy_resize_all_100,
            R.string.copy_resize_a4_141,
            R.string.copy_resize_a4_115,
            R.string.copy_resize_a4_86,
            R.string.copy_resize_a4_70,
            R.string.copy_resize_all_custom
    };

    /**
     * Model two scan sizes. Compared with its copy list, this adds w_hagaki, a5, a6, in8x10,
     * chou3, chou4, you4 and legal.
     */
    private final int[] modelTwoScanPaperSizeIds = {
            R.string.paper_a4,
            R.string.paper_in3_5x5,
            R.string.paper_in5x7,
            R.string.paper_hagaki,
            R.string.paper_w_hagaki,
            R.string.paper_jisb5,
            R.string.paper_a5,
            R.string.paper_a6,
            R.string.paper_kg,
            R.string.paper_in8x10,
            R.string.paper_chou3,
            R.string.paper_chou4,
            R.string.paper_you4,
            R.string.paper_letter,
            R.string.paper_legal
    };

    /**
     * Model two scan paper types: modelTwoPaperTypeIds with iron inserted after envelope, giving
     * eleven entries, the longest type list in this class.
     */
    private final int[] modelTwoScanPaperTypeIds = {
            R.string.papertype_plain,
            R.string.papertype_glossy_photo,
            R.string.papertype_hagaki_a,
            R.string.papertype_hagaki_i,
            R.string.papertype_hagaki_g,
            R.string.papertype_photo,
            R.string.papertype_matte_photo,
            R.string.papertype_env,
            R.string.papertype_iron,
            R.string.papertype_label_i,
            R.string.papertype_label_g
    };


// Each model has its own quality list

    private final int[] modelTwoQualityIds = {
            R.string.automatic,
            R.string.normal,
            R.string.res_best,
            R.string.draft
    };

// Model Three values
    // Size and groups
    private final int[] modelThreePaperSizeIds = {
            R.string.none,
            R.string.paper_in4x6,
            R.string.paper_in4x6b,
            R.string.paper_a6,
            R.string.paper_a6b,
            R.string.paper_in3x5,
            R.string.paper_in5x7,
            R.string.paper_in5x7b,
            R.string.paper_in3_5x5,
            R.string.paper_in3_5x5b,
            R.string.paper_a4,
            R.string.paper_a4b,
            R.string.paper_a5,
            R.string.paper_a5b,
            R.string.paper_letter,
            R.string.paper_letterb,
            R.string.paper_legal,
            R.string.paper_executive,
            R.string.paper_statement,
            R.string.paper_jisb5,
            R.string.paper_hagaki,
            R.string.paper_hagakib,
            R.string.paper_env10,
            R.string.paper_envDL,
            R.string.paper_envC5
    };

    // Type and groups
    private final int[] modelThreePaperTypeIds = {
            R.string.papertype_plain,
            R.string.papertype_label,
            R.string.papertype_env,
            R.string.papertype_glossy_photo,
            R.string.papertype_matte_photo
    };

    /**
     * Model three presets for the Americas. With none skipped, modelThreePaperSizeIds puts in4x6b
     * at 1, letter at 13 and letterb at 14, matching the third values here. The same sizes have
     * different numbers than in model one because model three lists the A6, A4 and A5 pairs before
     * letter.
     */
    private final DetailSettings[] modelThreeQuickSettings = {
            new DetailSettings(
                    3,
                    R.string.quick_setting_in4x6b_glossy, // resId
                    1,
                    3,
                    2),
            new DetailSettings(
                    3,
                    R.string.quick_setting_letterb_glossy, // resId
                    14,
                    3,
                    2),
            new DetailSettings(
                    3,
                    R.string.quick_setting_letter_plain, // resId
                    13,
                    0,
                    1)
    };

    /**
     * Model three presets for other regions. The first preset is the same as in the Americas
     * array, and the A4 rows replace letter: a4b is 10 and a4 is 9 once none is skipped.
     */
    private final DetailSettings[] modelThreeQuickSettingsAlt = {
            new DetailSettings(
                    3,
                    R.string.quick_setting_in4x6b_glossy, // resId
                    1,
                    3,
                    2),
            new DetailSettings(
                    3,
                    R.string.quick_setting_a4b_glossy, // resId
                    10,
                    3,
                    2),
            new DetailSettings(
                    3,
                    R.string.quick_setting_a4_plain,  // resId
                    9,
                    0,
                    1)
    };

    /**
     * Model three document sizes, A-series first. Letter sits at 13, the value the Americas
     * document presets carry, and A4 at 0 for the alt presets.
     */
    private final int[] modelThreeDocPaperSizeIds = {
            R.string.paper_a4,
            R.string.paper_a4b,
            R.string.paper_a5,
            R.string.paper_a5b,
            R.string.paper_a6,
            R.string.paper_a6b,
            R.string.paper_in4x6,
            R.string.paper_in4x6b,
            R.string.paper_in3x5,
            R.string.paper_in5x7,
            R.string.paper_in5x7b,
            R.string.paper_in3_5x5,
            R.string.paper_in3_5x5b,
            R.string.paper_letter,
            R.string.paper_letterb,
            R.string.paper_legal,
            R.string.paper_executive,
            R.string.paper_statement,
            R.string.paper_jisb5,
            R.string.paper_hagaki,
            R.string.paper_hagakib
    };

    /**
     * Model three document paper types, the same as model one's.
     */
    private final int[] modelThreeDocPaperTypeIds = {
            R.string.papertype_plain,
            R.string.papertype_glossy_photo,
            R.string.papertype_matte_photo
    };

    /**
     * Model three document presets for the Americas, pointing at letter (13) in
     * modelThreeDocPaperSizeIds; the alt pair below points at A4 (0). The last value again
     * separates one side (0) from two sides (1).
     */
    private final eu.dradelio.mfp1.core.PaperSize[] modelThreeDocSettings = {
            new eu.dradelio.mfp1.core.PaperSize(3, R.string.doc_quick_letter_color_1side, 13, 0, 0, 0),
            new eu.dradelio.mfp1.core.PaperSize(3, R.string.doc_quick_letter_color_2side, 13, 0, 0, 1)
    };

    // Alt region
    private final eu.dradelio.mfp1.core.PaperSize[] modelThreeDocSettingsAlt = {
            new eu.dradelio.mfp1.core.PaperSize(3, R.string.doc_quick_A4_color_1side, 0, 0, 0, 0),
            new eu.dradelio.mfp1.core.PaperSize(3, R.string.doc_quick_A4_color_2side, 0, 0, 0, 1)
    };


    /**
     * Model three copy sizes, A-series first, with the same entries and order as
     * modelThreeScanPaperSizeIds.
     */
    private final int[] modelThreeCopyPaperSizeIds = {
            R.string.paper_a4,
            R.string.paper_a5,
            R.string.paper_a6,
            R.string.paper_in4x6,
            R.string.paper_in3x5,
            R.string.paper_in5x7,
            R.string.paper_in3_5x5,
            R.string.paper_letter,
            R.string.paper_legal,
            R.string.paper_executive,
            R.string.paper_statement,
            R.string.paper_jisb5,
            R.string.paper_hagaki,
            R.string.paper_env10,
            R.string.paper_envDL,
            R.string.paper_envC5
    };

    /**
     * Model three copy paper types, the same as modelThreePaperTypeIds.
     */
    private final int[] modelThreeCopyPaperTypeIds = {
            R.string.papertype_plain,
            R.string.papertype_label,
            R.string.papertype_env,
            R.string.papertype_glossy_photo,
            R.string.papertype_matte_photo
    };

    /**
     * Model three has only two A4 percentages, 141 and 70, between 100 and custom.
     */
    private final int[] modelThreeCopyResizeIds = {
            R.string.copy_resize_all_100,
            R.string.copy_resize_a4_141,
            R.string.copy_resize_a4_70,
            R.string.copy_resize_all_custom
    };

    /**
     * Model three scan sizes, identical to its copy list.
     */
    private final int[] modelThreeScanPaperSizeIds = {
            R.string.paper_a4,
            R.string.paper_a5,
            R.string.paper_a6,
            R.string.paper_in4x6,
            R.string.paper_in3x5,
            R.string.paper_in5x7,
            R.string.paper_in3_5x5,
            R.string.paper_letter,
            R.string.paper_legal,
            R.string.paper_executive,
            R.string.paper_statement,
            R.string.paper_jisb5,
            R.string.paper_hagaki,
            R.string.paper_env10,
            R.string.paper_envDL,
            R.string.paper_envC5
    };

    /**
     * Model three scan paper types, identical to its copy types.
     */
    private final int[] modelThreeScanPaperTypeIds = {
            R.string.papertype_plain,
            R.string.papertype_label,
            R.string.papertype_env,
            R.string.papertype_glossy_photo,
            R.string.papertype_matte_photo
    };


// Each model has its own quality list

    private final int[] modelThreeQualityIds = {
            R.string.automatic,
            R.string.normal,
            R.string.res_best,
            R.string.draft
    };

    /**
     * Selects the plain size list. Any model other than 1, 2 or 3 returns null, and every lookup
     * helper passes null through, so the public size methods also return null for such a model.
     */
    private int[] paperSizeIdsForModel(int model){
        switch (model){
            case 1: return modelOnePaperSizeIds;
            case 2: return modelTwoPaperSizeIds;
            case 3: return modelThreePaperSizeIds;
            default: return null;
        }
    }

    /**
     * Same switch for plain paper types. A null result for an unknown model reaches
     * paperTypeNamesForModel, paperTypeResourceNamesForModel and paperTypeMediaCodesForModel
     * unchanged.
     */
    private int[] paperTypeIdsForModel(int model){
        switch (model){
            case 1: return modelOnePaperTypeIds;
            case 2: return modelTwoPaperTypeIds;
            case 3: return modelThreePaperTypeIds;
            default: return null;
        }
    }

    /**
     * Picks the preset array, asking RegionUtil.isAmericas() on every call for models one and
     * three, so two calls can return different arrays if that answer changes. Model two has a
     * single array. Any other model gives null, which quickSettingsListForModel turns into an
     * empty list.
     */
    private DetailSettings[] quickSettingsForModel(int model){
        switch (model){
            case 1:
                if(RegionUtil.isAmericas()) {
                    return modelOneQuickSettings;
                }else{
                    return modelOneQuickSettingsAlt;
                }
            case 2: return modelTwoQuickSettings;
            case 3:
                if(RegionUtil.isAmericas()) {
                    return modelThreeQuickSettings;
                }else {
                    return modelThreeQuickSettingsAlt;
                }
            default: return null;
        }
    }

    /**
     * Document size list for each model. A null result for other models makes
     * docPaperLabelsForModel return null.
     */
    private int[] docPaperSizeIdsForModel(int model){
        switch (model){
            case 1:return modelOneDocPaperSizeIds;
            case 2: return modelTwoDocPaperSizeIds;
            case 3: return modelThreeDocPaperSizeIds;
            default: return null;
        }
    }

    /**
     * Document paper type list for each model; null for unknown models reaches
     * docPaperNamesForModel.
     */
    private int[] docPaperTypeIdsForModel(int model){
        switch (model){
            case 1:return modelOneDocPaperTypeIds;
            case 2: return modelTwoDocPaperTypeIds;
            case 3: return modelThreeDocPaperTypeIds;
            default:return null;
        }
    }

    /**
     * Applies the same region rule as quickSettingsForModel to the document presets. Null for
     * other models becomes an empty list in docSettingsListForModel.
     */
    private eu.dradelio.mfp1.core.PaperSize[] docSettingsForModel(int model){
        switch (model){
            case 1:
                if(RegionUtil.isAmericas()) {
                    return modelOneDocSettings;
                }else {
                    return modelOneDocSettingsAlt;
                }
            case 2: return modelTwoDocSettings;
            case 3:
                if(RegionUtil.isAmericas()) {
                    return modelThreeDocSettings;
                }else {
                    return modelThreeDocSettingsAlt;
                }
            default: return null;
        }
    }

    /**
     * Copy size list for each model, shared by the copy names and copy codes methods so that both
     * follow one order.
     */
    private int[] copyPaperSizeIdsForModel(int model){
        switch (model){
            case 1: return modelOneCopyPaperSizeIds;
            case 2: return modelTwoCopyPaperSizeIds;
            case 3: return modelThreeCopyPaperSizeIds;
            default: return null;
        }
    }

    /**
     * Copy paper type list for each model, shared by the copy type names and labels methods.
     */
    private int[] copyPaperTypeIdsForModel(int model){
        switch (model){
            case 1: return modelOneCopyPaperTypeIds;
            case 2: return modelTwoCopyPaperTypeIds;
            case 3: return modelThreeCopyPaperTypeIds;
            default: return null;
        }
    }

    /**
     * Scan size list for each model, feeding the scan names, short names and codes.
     */
    private int[] scanPaperSizeIdsForModel(int model){
        switch (model){
            case 1: return modelOneScanPaperSizeIds;
            case 2: return modelTwoScanPaperSizeIds;
            case 3: return modelThreeScanPaperSizeIds;
            default: return null;
        }
    }

    /**
     * Scan paper type list for each model, feeding the scan names, short names and labels.
     */
    private int[] scanPaperTypeIdsForModel(int model){
        switch (model){
            case 1: return modelOneScanPaperTypeIds;
            case 2: return modelTwoScanPaperTypeIds;
            case 3: return modelThreeScanPaperTypeIds;
            default: return null;
        }
    }

    /**
     * Quality list for each model. All three lists hold the same four ids in the same order, so
     * the public quality methods give equal results for models 1, 2 and 3.
     */
    private int[] qualityIdsForModel(int model){
        switch (model){
            case 1: return modelOneQualityIds;
            case 2: return modelTwoQualityIds;
            case 3: return modelThreeQualityIds;
            default: return null;
        }
    }

    /**
     * Resize list for each model; every one starts with 100 and ends with custom.
     */
    private int[] copyResizeIdsForModel(int model){
        switch (model){
            case 1: return modelOneCopyResizeIds;
            case 2: return modelTwoCopyResizeIds;
            case 3: return modelThreeCopyResizeIds;
            default: return null;
        }
    }


// Output methods

    private ArrayList<String> paperSizeNamesOf(int ids[]){
        // Maps each id, in the order given, to the localised full name of its paperSizes row. The
        // outer loop walks the requested ids and the inner loop scans the table, so the output
        // follows the id order, not the table order. An id with no row is skipped, which shortens
        // the list and shifts later names. Every id in the model arrays has a row, so their
        // results stay aligned. A null array yields null rather than an empty list.
        if (ids != null){
            ArrayList<String> names = new ArrayList<String>();
            for (int j = 0; j < ids.length; j++){
                for (int i = 0; i < paperSizes.length; i++){
                    if (ids[j] == paperSizes[i].resourceId){
                        // Reads the string through the main activity's resources on each match, so
                        // AppState must hold that activity when this runs, and names come out in
                        // the current locale.
                        names.add(AppState.getMainActivity().getResources().getString(paperSizes[i].resourceId));
                        // Stops at the first row with this id, so each requested id adds at most
                        // one name, and an id that appears twice in the request adds two.
                        break;
                    }
                }
            }
            return names;
        }else {
            return null;
        }
    }

    /**
     * Same walk as paperSizeNamesOf, but returns the abbreviated string from shortResourceId;
     * paper_letter, for example, gives the text of paper_letter_s.
     */
    private ArrayList<String> paperSizeResourceNamesOf(int ids[]){
        if (ids != null){
            ArrayList<String> names = new ArrayList<String>();
            for (int j = 0; j < ids.length; j++){
                for (int i = 0; i < paperSizes.length; i++){
                    if (ids[j] == paperSizes[i].resourceId){
                        names.add(AppState.getMainActivity().getResources().getString(paperSizes[i].shortResourceId));
                        break;
                    }
                }
            }
            return names;
        }else {
            return null;
        }
    }

    /**
     * Collects the dimension objects of the matching rows in id order. For modelOnePaperSizeIds
     * the first element is the none row's 0 by 0 size.
     */
    private ArrayList<PrintSettings.PaperSize> paperSizeSizesOf(int ids[]){
        if (ids != null){
            ArrayList<PrintSettings.PaperSize> sizes = new ArrayList<PrintSettings.PaperSize>();
            for (int j = 0; j < ids.length; j++){
                for (int i = 0; i < paperSizes.length; i++){
                    if (ids[j] == paperSizes[i].resourceId){
                        // Adds the table's own PaperSize object, not a copy, so a caller that
                        // writes to width or height changes the shared row for every later lookup.
                        sizes.add(paperSizes[i].paperSize);
                        break;
                    }
                }
            }
            return sizes;
        }else {
            return null;
        }
    }

    /**
     * Same walk returning borderlessSize; for the ids paper_a4 then paper_a4b the result is
     * 0.166/0.133 followed by 0/0.
     */
    private ArrayList<PrintSettings.PaperSize> paperSizeBorderlessOf(int ids[]){
        if (ids != null){
            ArrayList<PrintSettings.PaperSize> sizes = new ArrayList<PrintSettings.PaperSize>();
            for (int j = 0; j < ids.length; j++){
                for (int i = 0; i < paperSizes.length; i++){
                    if (ids[j] == paperSizes[i].resourceId){
                        // Adds the table's own object, as paperSizeSizesOf does.
                        sizes.add(paperSizes[i].borderlessSize);
                        break;
                    }
                }
            }
            return sizes;
        }else {
            return null;
        }
    }

    /**
     * Full localised names of paper types in id order. Unknown ids are skipped, and a null array
     * gives null.
     */
    private ArrayList<String> paperTypeNamesOf(int ids[]){
        if (ids != null){
            ArrayList<String> names = new ArrayList<String>();
            for (int j = 0; j < ids.length; j++){
                for (int i = 0; i < paperTypes.length; i++){
                    if (ids[j] == paperTypes[i].resourceId){
                        names.add(AppState.getMainActivity().getResources().getString(paperTypes[i].resourceId));
                        break;
                    }
                }
            }
            return names;
        }else {
            return null;
        }
    }

    /**
     * Short localised names of paper types, read from shortResourceId; otherwise the same as
     * paperTypeNamesOf.
     */
    private ArrayList<String> paperTypeResourceNamesOf(int ids[]){
        if (ids != null){
            ArrayList<String> names = new ArrayList<String>();
            for (int j = 0; j < ids.length; j++){
                for (int i = 0; i < paperTypes.length; i++){
                    if (ids[j] == paperTypes[i].resourceId){
                        names.add(AppState.getMainActivity().getResources().getString(paperTypes[i].shortResourceId));
                        break;
                    }
                }
            }
            return names;
        }else {
            return null;
        }
    }

    // The result is sized to the whole paper type table; unused slots stay 0
    private int[] paperTypeMediaCodesOf(int ids[]){
        if (ids != null){
            // Slot j holds the code for ids[j], so positions match the id array. An id with no row
            // leaves its slot at 0 rather than being dropped, unlike the list helpers. The array
            // has paperTypes.length (14) slots, so an id array longer than that throws
            // ArrayIndexOutOfBoundsException. Model one's five ids give 255, 253, 247, 221, 220
            // followed by nine zeros.
            int[] codes = new int[paperTypes.length];
            for (int j = 0; j < ids.length; j++){
                for (int i = 0; i < paperTypes.length; i++){
                    if (ids[j] == paperTypes[i].resourceId){
                        codes[j] = paperTypes[i].mediaCode;
                        break;
                    }
                }
            }
            return codes;
        }else {
            return null;
        }
    }

    /**
     * Returns the quoted, unlocalised device label of each paper type in id order;
     * papertype_glossy_photo, for example, gives GLOSSY_PAPER in double quotes.
     */
    private ArrayList<String> paperTypeLabelsOf(int ids[]){
        if (ids != null){
            ArrayList<String> names = new ArrayList<String>();
            for (int j = 0; j < ids.length; j++){
                for (int i = 0; i < paperTypes.length; i++){
                    if (ids[j] == paperTypes[i].resourceId){
                        names.add(paperTypes[i].label);
                        break;
                    }
                }
            }
            return names;
        }else{
            return null;
        }
    }

    /**
     * Localised names of qualities in id order, with the same skip and null rules as the paper
     * helpers.
     */
    private ArrayList<String> qualityNamesOf(int ids[]){
        if (ids != null){
            ArrayList<String> names = new ArrayList<String>();
            for (int j = 0; j <ids.length; j++){
                for (int i = 0; i < qualities.length; i++){
                    if (ids[j] == qualities[i].resourceId){
                        names.add(AppState.getMainActivity().getResources().getString(qualities[i].resourceId));
                        break;
                    }
                }
            }
            return names;
        }else {
            return null;
        }
    }

    /**
     * Returns the fixed label of each quality; for the shared quality order this is HIGH, NORMAL,
     * HIGH, DRAFT.
     */
    private ArrayList<String> qualityLabelsOf(int ids[]){
        if(ids != null){
            ArrayList<String> labels = new ArrayList<String>();
            for (int j = 0; j < ids.length; j++) {
                for (int i = 0; i < qualities.length; i++) {
                    if (ids[j] == qualities[i].resourceId) {
                        labels.add(qualities[i].label);
                        break;
                    }
                }
            }
            return labels;
        }else {
            return null;
        }
    }

    /**
     * Returns the dpi of each quality in id order; for the shared order this is 600, 600, 600,
     * 300. A null array gives null.
     */
    private ArrayList<Integer> qualityDpiOf(int ids[]){
        if(ids != null){
            ArrayList<Integer> dpi = new ArrayList<Integer>();
            for (int j = 0; j < ids.length; j++) {
                for (int i = 0; i < qualities.length; i++) {
                    if (ids[j] == qualities[i].resourceId) {
                        dpi.add(qualities[i].dpi);
                        break;
                    }
                }
            }
            return dpi;
        }else {
            return null;
        }
    }

    /**
     * Localised names of resize choices in id order.
     */
    private ArrayList<String> copyResizeNamesOf(int ids[]){
        if (ids != null){
            ArrayList<String> names = new ArrayList<String>();
            for (int j = 0; j < ids.length; j++){
                for (int i = 0; i < copyResizes.length; i++){
                    if (ids[j] == copyResizes[i].resourceId){
                        names.add(AppState.getMainActivity().getResources().getString(copyResizes[i].resourceId));
                        break;
                    }
                }
            }
            return names;
        }else {
            return null;
        }
    }

    /**
     * Percentage text for each resize choice; for modelTwoCopyResizeIds this is 100, 141, 115, 86,
     * 70 and then the custom row's label.
     */
    private ArrayList<String> copyResizeLabelsOf(int ids[]){
        if (ids != null){
            ArrayList<String> names = new ArrayList<String>();
            for (int j = 0; j < ids.length; j++){
                for (int i = 0; i < copyResizes.length; i++){
                    if (ids[j] == copyResizes[i].resourceId){
                        names.add(copyResizes[i].label);
                        break;
                    }
                }
            }
            return names;
        }else {
            return null;
        }
    }

    /**
     * Returns the localised display names of the model's qualities through qualityNamesOf. The
     * fixed labels come from qualityCodesForModel instead.
     */
    public ArrayList<String> qualityLabelsForModel(int model){
        return qualityNamesOf(qualityIdsForModel(model));
    }

    /**
     * Returns the fixed label field of each quality (HIGH, NORMAL, HIGH, DRAFT), index-aligned
     * with qualityLabelsForModel for the same model.
     */
    public ArrayList<String> qualityCodesForModel(int model){
        return qualityLabelsOf(qualityIdsForModel(model));
    }

    /**
     * Dpi for each of the model's qualities, aligned with the two methods above; null for a model
     * other than 1, 2 or 3.
     */
    public ArrayList<Integer> qualityDpiForModel(int model){
        return qualityDpiOf(qualityIdsForModel(model));
    }

    /**
     * Maps a paper type id to a model number: 100 and 101 give 3, 9 gives 2, and -1 or any other
     * value gives 1, because model starts at 1 and the switch has no default. An id of 5, for
     * example, returns 1.
     */
    public int modelForPaperTypeId(int id){
        int model = 1;
        switch (id){
            case -1: model = 1;break;
            case 100: model = 3;break;
            case 101: model = 3;break;
            case 9: model = 2;break;
        }
        return model;
    }

    /**
     * Public form of the label lookup. It returns fixed, unlocalised size labels in id order, so
     * paper_in5x7 gives 2L. It accepts any id array, not only the model arrays, and skips ids that
     * have no row.
     */
    public ArrayList<String> paperSizeLabelsOf(int ids[]){
        if(ids != null){
            ArrayList<String> labels = new ArrayList<String>();
            for (int j = 0; j < ids.length; j++) {
                for (int i = 0; i < paperSizes.length; i++) {
                    if (ids[j] == paperSizes[i].resourceId) {
                        labels.add(paperSizes[i].label);
                        break;
                    }
                }
            }
            return labels;
        }else {
            return null;
        }
    }

    /**
     * Chooses a starting size id. Id 9, which modelForPaperTypeId maps to model 2, always gets A4.
     * Any other id gets letter when RegionUtil.isAmericas() is true and A4 otherwise.
     */
    public int defaultPaperSizeId(int paperTypeId){
        if(paperTypeId == 9) {
            return R.string.paper_a4;
        }else if (RegionUtil.isAmericas()) {
            return R.string.paper_letter;
        }else {
            return R.string.paper_a4;
        }

    }


    /**
     * Quoted device codes of paper sizes in id order. paper_envDL yields ENV_DL in double quotes,
     * and the 4 X 6 and kg rows both yield PHOTO4X6, so a code alone does not identify a row.
     */
    public ArrayList<String> paperSizeCodesOf(int ids[]){
        if(ids != null){
            ArrayList<String> labels = new ArrayList<String>();
            for (int j = 0; j < ids.length; j++) {
                for (int i = 0; i < paperSizes.length; i++) {
                    if (ids[j] == paperSizes[i].resourceId) {
                        labels.add(paperSizes[i].code);
                        break;
                    }
                }
            }
            return labels;
        }else {
            return null;
        }
    }

    /**
     * Localised full names for the model's plain size list; for model one the first is the none
     * row's name.
     */
    public ArrayList<String> paperSizeNamesForModel(int model){
        return paperSizeNamesOf(paperSizeIdsForModel(model));
    }

    /**
     * Localised short names for the same list, aligned index by index with paperSizeNamesForModel.
     */
    public ArrayList<String> paperSizeResourceNamesForModel(int model){
        return paperSizeResourceNamesOf(paperSizeIdsForModel(model));
    }

    /**
     * Dimensions for the same list, aligned with the names. The objects are the table's own.
     */
    public ArrayList<PrintSettings.PaperSize> paperSizeSizesForModel(int model){
        return paperSizeSizesOf(paperSizeIdsForModel(model));
    }

    /**
     * Borderless pairs for the same list, aligned with the dimensions.
     */
    public ArrayList<PrintSettings.PaperSize> paperSizeBorderlessForModel(int model){
        return paperSizeBorderlessOf(paperSizeIdsForModel(model));
    }

    /**
     * Fixed labels for the same list. For model one they start None, 4 X 6 in, 4 X 6 in, because
     * the plain and b rows share a label.
     */
    public ArrayList<String> paperSizeLabelsForModel(int model){
        return (paperSizeLabelsOf(paperSizeIdsForModel(model)));
    }

    /**
     * Localised names of the model's plain paper types, or null for a model other than 1, 2 or 3.
     */
    public ArrayList<String> paperTypeNamesForModel(int model){
        ArrayList<String> names = new ArrayList<String>();
        return paperTypeNamesOf(paperTypeIdsForModel(model));
    }

    /**
     * Copies the region-dependent preset array into a new list, so callers can add to or remove
     * from the list without touching the table, though the DetailSettings objects in it are the
     * shared ones. Unlike most per-model methods, it returns an empty list rather than null for an
     * unknown model.
     */
    public ArrayList<DetailSettings> quickSettingsListForModel(int model){
        ArrayList<DetailSettings> detailSettingsList = new ArrayList<DetailSettings>();
        DetailSettings[] qs = quickSettingsForModel(model);
        if (qs != null) {
            for (int i = 0; i < qs.length; i++) {
                detailSettingsList.add(qs[i]);
            }
        }
        return detailSettingsList;
    }

    /**
     * Short localised names of the model's plain paper types, aligned with paperTypeNamesForModel.
     */
    public ArrayList<String> paperTypeResourceNamesForModel(int model){
        return paperTypeResourceNamesOf(paperTypeIdsForModel(model));
    }

    /**
     * Media codes for the model's plain paper types. For models 1 to 3 this is a 14-slot array
     * with zeros after the model's entries; model two fills ten slots.
     */
    public int[] paperTypeMediaCodesForModel(int model){
        return paperTypeMediaCodesOf(paperTypeIdsForModel(model));
    }

    /**
     * Returns localised full size names, through paperSizeNamesOf, for the model's document size
     * list, in the same order the document presets' third value refers to.
     */
    public ArrayList<String> docPaperLabelsForModel(int model){
        return paperSizeNamesOf(docPaperSizeIdsForModel(model));
    }

    /**
     * Returns localised paper type names for the model's document type list.
     */
    public ArrayList<String> docPaperNamesForModel(int model){
        return paperTypeNamesOf(docPaperTypeIdsForModel(model));
    }

    /**
     * Follows the same pattern as quickSettingsListForModel for the document presets: a new list
     * holding the shared objects, and an empty list for an unknown model.
     */
    public ArrayList<eu.dradelio.mfp1.core.PaperSize> docSettingsListForModel(int model){
        ArrayList<eu.dradelio.mfp1.core.PaperSize> docSettingsList = new ArrayList<eu.dradelio.mfp1.core.PaperSize>();
        eu.dradelio.mfp1.core.PaperSize[] docSet = docSettingsForModel(model);
        if (docSet != null) {
            for (int i = 0; i < docSet.length; i++) {
                docSettingsList.add(docSet[i]);
            }
        }
        return docSettingsList;
    }

    /**
     * Localised names of the model's copy sizes, aligned with copyPaperCodesForModel.
     */
    public ArrayList<String> copyPaperNamesForModel(int model){
        return paperSizeNamesOf(copyPaperSizeIdsForModel(model));
    }

    /**
     * Quoted device codes for the same copy sizes.
     */
    public ArrayList<String> copyPaperCodesForModel(int model){
        return paperSizeCodesOf(copyPaperSizeIdsForModel(model));
    }

    /**
     * Localised names of copy paper types, aligned with copyPaperTypeLabelsForModel.
     */
    public ArrayList<String> copyPaperTypeNamesForModel(int model){
        return paperTypeNamesOf(copyPaperTypeIdsForModel(model));
    }

    /**
     * Quoted device labels of the copy paper types.
     */
    public ArrayList<String> copyPaperTypeLabelsForModel(int model){
        return paperTypeLabelsOf(copyPaperTypeIdsForModel(model));
    }

    /**
     * Localised names of resize choices, aligned with copyResizeLabelsForModel.
     */
    public ArrayList<String> copyResizeNamesForModel(int model){
        return copyResizeNamesOf(copyResizeIdsForModel(model));
    }

    /**
     * Percentage texts of the resize choices, ending with the custom row's label.
     */
    public ArrayList<String> copyResizeLabelsForModel(int model){
        return copyResizeLabelsOf(copyResizeIdsForModel(model));
    }

    /**
     * Localised full names of scan sizes, aligned with the short names and codes below.
     */
    public ArrayList<String> scanPaperSizeNamesForModel(int model){
        return paperSizeNamesOf(scanPaperSizeIdsForModel(model));
    }

    /**
     * Short localised names of the same scan sizes.
     */
    public ArrayList<String> scanPaperSizeResourceNamesForModel(int model){
        return paperSizeResourceNamesOf(scanPaperSizeIdsForModel(model));
    }

    /**
     * Quoted device codes of the same scan sizes.
     */
    public ArrayList<String> scanPaperSizeCodesForModel(int model){
        return paperSizeCodesOf(scanPaperSizeIdsForModel(model));
    }

    /**
     * Localised names of scan paper types.
     */
    public ArrayList<String> scanPaperNamesForModel(int model){
        return paperTypeNamesOf(scanPaperTypeIdsForModel(model));
    }

    /**
     * Short localised names of the same scan paper types.
     */
    public ArrayList<String> scanPaperTypeResourceNamesForModel(int model){
        return paperTypeResourceNamesOf(scanPaperTypeIdsForModel(model));
    }

    /**
     * Returns the quoted device labels of the scan paper types, aligned with
     * scanPaperNamesForModel; for model two the ninth is IRON_ON_TRANSFER in quotes.
     */
    public ArrayList<String> scanPaperCodesListForModel(int model){
        return paperTypeLabelsOf(scanPaperTypeIdsForModel(model));
    }

}
