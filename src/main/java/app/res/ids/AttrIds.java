/*
 * Pairs arrays of attribute ids with int constants, each giving the position of one id within its
 * array, so a value fetched for an array can be picked out by index instead of by searching for
 * the id. Every array lists its ids in ascending numeric order, with the smaller framework ids
 * before the app ids. A constant is valid only against the array named in its prefix, because the
 * same id can sit at different positions in different arrays. Not every position has a constant,
 * and inserting or removing an id shifts every later position, so the constants after it must be
 * renumbered.
 */
package app.res.ids;

/**
 * Attribute id arrays, each followed by the positions of single attributes
 * within it. Framework attributes are named after their android attribute,
 * app attributes after their resource id.
 */
public final class AttrIds {

    /**
     * The hex suffix of an app-attribute constant matches the id it points at: attr7f030031 = 0
     * picks 2130903089, which is 0x7f030031, and attr7f03005a = 7 picks 2130903130, which is
     * 0x7f03005a.
     */
    public static final int[] twentyNineAppAttrs = {
            2130903089, 2130903090, 2130903091, 2130903126, 2130903127, 2130903128, 2130903129, 2130903130,
            2130903131, 2130903133, 2130903137, 2130903138, 2130903149, 2130903168, 2130903169, 2130903170,
            2130903171, 2130903172, 2130903177, 2130903181, 2130903196, 2130903205, 2130903216, 2130903219,
            2130903220, 2130903254, 2130903257, 2130903291, 2130903300
    };
    public static final int twentyNineAppAttrs_attr7f030031 = 0;
    public static final int twentyNineAppAttrs_attr7f030032 = 1;
    public static final int twentyNineAppAttrs_attr7f030033 = 2;
    public static final int twentyNineAppAttrs_attr7f030056 = 3;
    /**
     * Positions 4 to 6 (2130903127 to 2130903129) have no constant, so the indexes jump from 3 to
     * 7.
     */
    public static final int twentyNineAppAttrs_attr7f03005a = 7;
    public static final int twentyNineAppAttrs_attr7f03005d = 9;
    public static final int twentyNineAppAttrs_attr7f030061 = 10;
    public static final int twentyNineAppAttrs_attr7f030080 = 13;
    public static final int twentyNineAppAttrs_attr7f030082 = 15;
    public static final int twentyNineAppAttrs_attr7f030084 = 17;
    public static final int twentyNineAppAttrs_attr7f03009c = 20;
    public static final int twentyNineAppAttrs_attr7f0300b0 = 22;
    public static final int twentyNineAppAttrs_attr7f0300d6 = 25;
    public static final int twentyNineAppAttrs_attr7f0300d9 = 26;
    public static final int twentyNineAppAttrs_attr7f0300fb = 27;
    /**
     * 28 is the last valid position, since the array holds 29 ids.
     */
    public static final int twentyNineAppAttrs_attr7f030104 = 28;

    /**
     * This is the same id as position 0 of layoutParamsAttrs, and both arrays name its constant
     * layoutGravity with value 0.
     */
    public static final int[] layoutGravityAttrs = {16842931};
    public static final int layoutGravityAttrs_layoutGravity = 0;

    public static final int[] minWidthAttrs = {16843071};
    public static final int minWidthAttrs_minWidth = 0;

    /**
     * Shares its first two ids with twentyNineAppAttrs at the same positions 0 and 1, but
     * 2130903168 sits at 3 here and at 13 there.
     */
    public static final int[] sixAppAttrs = {2130903089, 2130903090, 2130903110, 2130903168, 2130903257, 2130903300};
    public static final int sixAppAttrs_attr7f030031 = 0;
    /**
     * Position 1 has no constant; 2130903110 at position 2 is 0x7f030046.
     */
    public static final int sixAppAttrs_attr7f030046 = 2;
    public static final int sixAppAttrs_attr7f030080 = 3;
    public static final int sixAppAttrs_attr7f0300d9 = 4;
    public static final int sixAppAttrs_attr7f030104 = 5;

    /**
     * Position 0 holds a framework id with no constant; only the three app ids after it are
     * indexed.
     */
    public static final int[] srcAttrs = {16843033, 2130903248, 2130903289, 2130903290};
    public static final int srcAttrs_attr7f0300d0 = 1;
    public static final int srcAttrs_attr7f0300f9 = 2;
    public static final int srcAttrs_attr7f0300fa = 3;

    public static final int[] thumbAttrs = {16843074, 2130903286, 2130903287, 2130903288};
    public static final int thumbAttrs_thumb = 0;
    public static final int thumbAttrs_attr7f0300f6 = 1;
    public static final int thumbAttrs_attr7f0300f7 = 2;
    public static final int thumbAttrs_attr7f0300f8 = 3;

    /**
     * Every position from 0 to 6 has a constant, in the same order as the ids.
     */
    public static final int[] compoundDrawableAttrs = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    public static final int compoundDrawableAttrs_textAppearance = 0;
    public static final int compoundDrawableAttrs_drawableTop = 1;
    public static final int compoundDrawableAttrs_drawableBottom = 2;
    public static final int compoundDrawableAttrs_drawableLeft = 3;
    public static final int compoundDrawableAttrs_drawableRight = 4;
    public static final int compoundDrawableAttrs_drawableStart = 5;
    public static final int compoundDrawableAttrs_drawableEnd = 6;

    /**
     * Starts with the same framework id as compoundDrawableAttrs, 16842804, but gives it no
     * constant here.
     */
    public static final int[] textAppearanceAttrs = {
            16842804, 2130903084, 2130903085, 2130903086, 2130903087, 2130903088, 2130903157, 2130903270
    };
    /**
     * The five consecutive app ids 2130903084 to 2130903088 map to positions 1 to 5; positions 0,
     * 6 and 7 have no constant.
     */
    public static final int textAppearanceAttrs_attr7f03002c = 1;
    public static final int textAppearanceAttrs_attr7f03002d = 2;
    public static final int textAppearanceAttrs_attr7f03002e = 3;
    public static final int textAppearanceAttrs_attr7f03002f = 4;
    public static final int textAppearanceAttrs_attr7f030030 = 5;

    public static final int[] oneAppAttr = {2130903078};
    public static final int oneAppAttr_attr7f030026 = 0;

    /**
     * Mixes two framework ids with one app id; the app id 2130903079 comes last because it is the
     * largest number.
     */
    public static final int[] colorAlphaAttrs = {16843173, 16843551, 2130903079};
    public static final int colorAlphaAttrs_color = 0;
    public static final int colorAlphaAttrs_alpha = 1;
    public static final int colorAlphaAttrs_attr7f030027 = 2;

    /**
     * Five framework ids at positions 0 to 4 precede four app ids at 5 to 8, and every position
     * has a constant.
     */
    public static final int[] linearLayoutAttrs = {
            16842927, 16842948, 16843046, 16843047, 16843048, 2130903138, 2130903140, 2130903200, 2130903239
    };
    public static final int linearLayoutAttrs_gravity = 0;
    public static final int linearLayoutAttrs_orientation = 1;
    public static final int linearLayoutAttrs_baselineAligned = 2;
    public static final int linearLayoutAttrs_baselineAlignedChildIndex = 3;
    public static final int linearLayoutAttrs_weightSum = 4;
    public static final int linearLayoutAttrs_attr7f030062 = 5;
    public static final int linearLayoutAttrs_attr7f030064 = 6;
    public static final int linearLayoutAttrs_attr7f0300a0 = 7;
    public static final int linearLayoutAttrs_attr7f0300c7 = 8;

    /**
     * Positions 1 and 2 have no constant, so layoutWeight is 3, not 1.
     */
    public static final int[] layoutParamsAttrs = {16842931, 16842996, 16842997, 16843137};
    public static final int layoutParamsAttrs_layoutGravity = 0;
    public static final int layoutParamsAttrs_layoutWeight = 3;

    public static final int[] dropDownOffsetAttrs = {16843436, 16843437};
    public static final int dropDownOffsetAttrs_dropDownHorizontalOffset = 0;
    public static final int dropDownOffsetAttrs_dropDownVerticalOffset = 1;

    /**
     * Holds the same ids as menuItemAttrs for enabled, id, visible, menuCategory and
     * orderInCategory, but one position lower: enabled is 0 here and 1 there, both for 16842766.
     */
    public static final int[] menuGroupAttrs = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int menuGroupAttrs_enabled = 0;
    public static final int menuGroupAttrs_id = 1;
    public static final int menuGroupAttrs_visible = 2;
    public static final int menuGroupAttrs_menuCategory = 3;
    public static final int menuGroupAttrs_orderInCategory = 4;
    public static final int menuGroupAttrs_checkableBehavior = 5;

    /**
     * Holds 23 ids: 13 framework ids at positions 0 to 12 and 10 app ids at 13 to 22, each with a
     * constant.
     */
    public static final int[] menuItemAttrs = {
            16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130903053, 2130903071, 2130903072, 2130903080, 2130903125,
            2130903173, 2130903174, 2130903206, 2130903238, 2130903305
    };
    public static final int menuItemAttrs_icon = 0;
    public static final int menuItemAttrs_enabled = 1;
    public static final int menuItemAttrs_id = 2;
    public static final int menuItemAttrs_checked = 3;
    public static final int menuItemAttrs_visible = 4;
    public static final int menuItemAttrs_menuCategory = 5;
    public static final int menuItemAttrs_orderInCategory = 6;
    public static final int menuItemAttrs_title = 7;
    public static final int menuItemAttrs_titleCondensed = 8;
    public static final int menuItemAttrs_alphabeticShortcut = 9;
    public static final int menuItemAttrs_numericShortcut = 10;
    public static final int menuItemAttrs_checkable = 11;
    public static final int menuItemAttrs_onClick = 12;
    /**
     * 2130903053 at position 13 is 0x7f03000d, the first app id, so its constant follows onClick
     * at 12.
     */
    public static final int menuItemAttrs_attr7f03000d = 13;
    public static final int menuItemAttrs_attr7f03001f = 14;
    public static final int menuItemAttrs_attr7f030020 = 15;
    public static final int menuItemAttrs_attr7f030028 = 16;
    public static final int menuItemAttrs_attr7f030055 = 17;
    public static final int menuItemAttrs_attr7f030085 = 18;
    public static final int menuItemAttrs_attr7f030086 = 19;
    public static final int menuItemAttrs_attr7f0300a6 = 20;
    public static final int menuItemAttrs_attr7f0300c6 = 21;
    public static final int menuItemAttrs_attr7f030109 = 22;

    /**
     * Only positions 1, 5, 7 and 8 are indexed; the other five framework ids have no constant.
     */
    public static final int[] menuViewAttrs = {
            16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130903218, 2130903252
    };
    public static final int menuViewAttrs_itemTextAppearance = 1;
    public static final int menuViewAttrs_itemBackground = 5;
    public static final int menuViewAttrs_attr7f0300b2 = 7;
    public static final int menuViewAttrs_attr7f0300d4 = 8;

    /**
     * The popupBackground id 16843126 is at 0 here but at 1 in spinnerAttrs, so each constant fits
     * its own array only.
     */
    public static final int[] popupWindowAttrs = {16843126, 16843465, 2130903207};
    public static final int popupWindowAttrs_popupBackground = 0;
    public static final int popupWindowAttrs_popupAnimationStyle = 1;
    public static final int popupWindowAttrs_attr7f0300a7 = 2;

    public static final int[] twoAppAttrs = {2130903208, 2130903211};
    public static final int twoAppAttrs_attr7f0300a8 = 0;
    public static final int twoAppAttrs_attr7f0300ab = 1;

    /**
     * The app id 2130903216 (0x7f0300b0) is at 4 here, at 22 in twentyNineAppAttrs and at 16 in
     * gravityMinHeightAttrs.
     */
    public static final int[] spinnerAttrs = {16842930, 16843126, 16843131, 16843362, 2130903216};
    public static final int spinnerAttrs_entries = 0;
    public static final int spinnerAttrs_popupBackground = 1;
    public static final int spinnerAttrs_prompt = 2;
    public static final int spinnerAttrs_dropDownWidth = 3;
    public static final int spinnerAttrs_attr7f0300b0 = 4;

    /**
     * Ends with the same two app ids as textAppearanceAttrs, 2130903157 and 2130903270, which are
     * indexed here at 11 and 12 but unindexed there at 6 and 7.
     */
    public static final int[] textStyleAttrs = {
            16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 2130903157, 2130903270
    };
    /**
     * Positions 1 and 6 to 9 have no constant, so textStyle is 2 and fontFamily jumps to 10.
     */
    public static final int textStyleAttrs_textSize = 0;
    public static final int textStyleAttrs_textStyle = 2;
    public static final int textStyleAttrs_textColor = 3;
    public static final int textStyleAttrs_textColorHint = 4;
    public static final int textStyleAttrs_textColorLink = 5;
    public static final int textStyleAttrs_fontFamily = 10;
    public static final int textStyleAttrs_attr7f030075 = 11;
    public static final int textStyleAttrs_attr7f0300e6 = 12;

    /**
     * Of its 29 ids only position 1, the framework id 16843072, lacks a constant; the 27 app ids
     * fill positions 2 to 28.
     */
    public static final int[] gravityMinHeightAttrs = {
            16842927, 16843072, 2130903101, 2130903111, 2130903112, 2130903126, 2130903127, 2130903128,
            2130903129, 2130903130, 2130903131, 2130903196, 2130903197, 2130903199, 2130903203, 2130903204,
            2130903216, 2130903254, 2130903255, 2130903256, 2130903291, 2130903292, 2130903293, 2130903294,
            2130903295, 2130903296, 2130903297, 2130903298, 2130903299
    };
    public static final int gravityMinHeightAttrs_gravity = 0;
    public static final int gravityMinHeightAttrs_attr7f03003d = 2;
    public static final int gravityMinHeightAttrs_attr7f030047 = 3;
    public static final int gravityMinHeightAttrs_attr7f030048 = 4;
    public static final int gravityMinHeightAttrs_attr7f030056 = 5;
    public static final int gravityMinHeightAttrs_attr7f030057 = 6;
    public static final int gravityMinHeightAttrs_attr7f030058 = 7;
    public static final int gravityMinHeightAttrs_attr7f030059 = 8;
    public static final int gravityMinHeightAttrs_attr7f03005a = 9;
    public static final int gravityMinHeightAttrs_attr7f03005b = 10;
    public static final int gravityMinHeightAttrs_attr7f03009c = 11;
    public static final int gravityMinHeightAttrs_attr7f03009d = 12;
    public static final int gravityMinHeightAttrs_attr7f03009f = 13;
    public static final int gravityMinHeightAttrs_attr7f0300a3 = 14;
    public static final int gravityMinHeightAttrs_attr7f0300a4 = 15;
    public static final int gravityMinHeightAttrs_attr7f0300b0 = 16;
    public static final int gravityMinHeightAttrs_attr7f0300d6 = 17;
    public static final int gravityMinHeightAttrs_attr7f0300d7 = 18;
    public static final int gravityMinHeightAttrs_attr7f0300d8 = 19;
    public static final int gravityMinHeightAttrs_attr7f0300fb = 20;
    public static final int gravityMinHeightAttrs_attr7f0300fc = 21;
    public static final int gravityMinHeightAttrs_attr7f0300fd = 22;
    public static final int gravityMinHeightAttrs_attr7f0300fe = 23;
    public static final int gravityMinHeightAttrs_attr7f0300ff = 24;
    public static final int gravityMinHeightAttrs_attr7f030100 = 25;
    public static final int gravityMinHeightAttrs_attr7f030101 = 26;
    public static final int gravityMinHeightAttrs_attr7f030102 = 27;
    public static final int gravityMinHeightAttrs_attr7f030103 = 28;

    /**
     * All three positions are indexed: one framework id followed by two consecutive app ids,
     * 0x7f030034 and 0x7f030035.
     */
    public static final int[] backgroundAttrs = {16842964, 2130903092, 2130903093};
    public static final int backgroundAttrs_background = 0;
    public static final int backgroundAttrs_attr7f030034 = 1;
    public static final int backgroundAttrs_attr7f030035 = 2;

    /**
     * Its id entry 16842960 is the same framework id as menuGroupAttrs_id and menuItemAttrs_id, at
     * position 0 here instead of 1 or 2.
     */
    public static final int[] viewStubAttrs = {16842960, 16842994, 16842995};
    public static final int viewStubAttrs_id = 0;
    public static final int viewStubAttrs_layout = 1;
    public static final int viewStubAttrs_inflatedId = 2;
}
