/*
 * Maps a fixed set of 288 named integer property identifiers to and from their text names, and
 * prints them to a Writer. Each identifier is a public static final int. stringStatic turns a
 * value into its name with a switch, valueStatic turns a name back into a value with a chain of
 * exact string comparisons, and strings_ lists the names in declaration order. The EnumOps
 * instance methods forward to these static methods and keep no state of their own. Print and
 * PrintArray build on stringStatic, so an unrecognised value prints as its unknown-value text
 * instead of failing.
 */
package com.weldezo.is.ipp.messages;

import java.io.IOException;
import java.io.Writer;

/**
 * Constant enum for identifying properties
 */
public class IppPropId implements EnumOps
{
    /**
     * Zero is the smallest value in the set, and minValueStatic and minValue report it. The name
     * "None" maps back here in valueStatic. It is the only constant below 65792.
     */
    public static final int None = 0;
    /**
     * The first run starts at 65792, which is 0x10100, and rises by one per constant through
     * WebPQuality at 65837. The values are spaced out, so the range between minValueStatic and
     * maxValueStatic is not dense. A loop from the minimum to the maximum meets many integers,
     * such as 1 or 65838, for which stringStatic returns its unknown text.
     */
    public static final int XDim = 65792;
    public static final int YDim = 65793;
    public static final int XDpi = 65794;
    public static final int YDpi = 65795;
    public static final int ColorModel = 65796;
    public static final int PixelType = 65797;
    public static final int ImageFormat = 65798;
    public static final int ImageLayout = 65799;
    public static final int ImageEncoding = 65800;
    public static final int JpegQuality = 65801;
    public static final int DoAlpha = 65802;
    public static final int HasAlpha = 65803;
    public static final int ServerScaling = 65804;
    public static final int ImageHasSecondary = 65805;
    public static final int PixelDepth = 65806;
    public static final int MaxScale = 65807;
    public static final int MinScale = 65808;
    public static final int JpegIncludeTable = 65809;
    public static final int XPos = 65810;
    public static final int YPos = 65811;
    public static final int ImagePixelType = 65812;
    public static final int ImageInputProfile = 65813;
    public static final int JpegDownsampleChrominance = 65814;
    public static final int RequestAlphaOnly = 65815;
    public static final int EmbedIccProfile = 65816;
    public static final int WatermarkImage = 65817;
    public static final int NumberColormapEntries = 65818;
    public static final int ColormapEntries = 65819;
    public static final int ColormapType = 65820;
    public static final int DitherType = 65821;
    public static final int ColorProfileMismatchAction = 65822;
    public static final int HasEmbeddedColorProfile = 65823;
    public static final int EmbedPhotoshopPaths = 65824;
    public static final int ColorProfileDescription = 65825;
    public static final int SvgDocument = 65826;
    public static final int ColorProfileSignature = 65827;
    public static final int AllowDomains = 65828;
    public static final int EmbedXmpData = 65829;
    public static final int ColorProfileFileName = 65830;
    public static final int HasEmbeddedPhotoshopPaths = 65831;
    public static final int HasEmbeddedXmpData = 65832;
    public static final int XmpData = 65833;
    public static final int DoColormap = 65834;
    public static final int ProgressiveJpegScanType = 65835;
    public static final int RequestingUrl = 65836;
    public static final int WebPQuality = 65837;
    /**
     * JpegMaximumBytes is 65840, so 65838 and 65839 lie between WebPQuality and it with no
     * constant. stringStatic maps both to the unknown-value text, and no name in valueStatic
     * produces either of them.
     */
    public static final int JpegMaximumBytes = 65840;

    /**
     * This run starts at 66048, which is 0x10200 and exactly 256 above the first run's start. It
     * holds three consecutive values, up to 66050.
     */
    public static final int UserName = 66048;
    public static final int LoginName = 66049;
    public static final int Privilege = 66050;

    /**
     * Starts at 66304, which is 0x10300, another step of 256, and Name through Title take 66304 to
     * 66308. valueStatic matches "Name" as a whole string, so "FileName" or "name" never resolves
     * to this constant.
     */
    public static final int Name = 66304;
    public static final int Description = 66305;
    public static final int Notes = 66306;
    public static final int Caption = 66307;
    public static final int Title = 66308;

    /**
     * 66560 is 0x10400. Created, Entered and Modified take three consecutive values ending at
     * 66562.
     */
    public static final int Created = 66560;
    public static final int Entered = 66561;
    public static final int Modified = 66562;

    /**
     * 66816 is 0x10500. FileName through OriginalFileName fill 66816 to 66821 with no gap.
     */
    public static final int FileName = 66816;
    public static final int FolderName = 66817;
    public static final int FilePath = 66818;
    public static final int FileSize = 66819;
    public static final int ServerOwned = 66820;
    public static final int OriginalFileName = 66821;

    /**
     * 67072 is 0x10600. This run does not end at EntryId: the blocks below carry it on without a
     * break up to FileId at 67086, so the blank lines group names but do not start new numbers.
     */
    public static final int Application = 67072;
    public static final int Author = 67073;
    public static final int Revision = 67074;
    public static final int EntryId = 67075;

    /**
     * Follows directly from EntryId at 67075. VersionMajor is 67076 and ClientType is 67078.
     */
    public static final int VersionMajor = 67076;
    public static final int VersionMinor = 67077;
    public static final int ClientType = 67078;

    /**
     * LowVersionMinor at 67079 comes right after ClientType. The low and high pairs put minor
     * before major: the minor values are 67079 and 67080, the major values 67081 and 67082.
     */
    public static final int LowVersionMinor = 67079;
    public static final int HighVersionMinor = 67080;
    public static final int LowVersionMajor = 67081;
    public static final int HighVersionMajor = 67082;

    /**
     * TransactionId, LineNumber and SourceFileName continue the same run at 67083 to 67085.
     */
    public static final int TransactionId = 67083;
    public static final int LineNumber = 67084;
    public static final int SourceFileName = 67085;

    /**
     * FileId at 67086 is the last value of the run that began at 67072, fifteen consecutive values
     * in all.
     */
    public static final int FileId = 67086;


    /**
     * 67328 is 0x10700. TileXDim through ViewProfileUri take nineteen consecutive values ending at
     * 67346.
     */
    public static final int TileXDim = 67328;
    public static final int TileYDim = 67329;
    public static final int MaxPipeBytes = 67330;
    public static final int Gamma = 67331;
    public static final int TilePadding = 67332;
    public static final int ViewClipPath = 67333;
    public static final int ViewBackground = 67334;
    public static final int ViewPriority = 67335;
    public static final int TileAddrReduce = 67336;
    public static final int TotalViews = 67337;
    public static final int MaxViews = 67338;
    public static final int ViewId = 67339;
    public static final int StateId = 67340;
    public static final int ViewPixelType = 67341;
    public static final int ViewProfile = 67342;
    public static final int ViewBackgroundPixel = 67343;
    public static final int XScale = 67344;
    public static final int YScale = 67345;
    public static final int ViewProfileUri = 67346;

    /**
     * 67584 is 0x10800. The sixteen constants here run without a gap from 67584 to 67599. They are
     * separate from WatermarkImage at 65817, which sits in the first run and has a different name
     * and value.
     */
    public static final int WatermarkCreatorId = 67584;
    public static final int WatermarkCreatorPin = 67585;
    public static final int WatermarkDistributorId = 67586;
    public static final int WatermarkDistributorPin = 67587;
    public static final int WatermarkImageId = 67588;
    public static final int WatermarkTransactionId = 67589;
    public static final int WatermarkCopyright1 = 67590;
    public static final int WatermarkCopyright2 = 67591;
    public static final int WatermarkAdult = 67592;
    public static final int WatermarkRestricted = 67593;
    public static final int WatermarkCopyProtected = 67594;
    public static final int WatermarkDurability = 67595;
    public static final int WatermarkSourceResolution = 67596;
    public static final int WatermarkTargetResolution = 67597;
    public static final int WatermarkType = 67598;
    public static final int WatermarkChroma = 67599;

    /**
     * 1048576 is 0x100000, two to the twentieth power, a much larger jump than the steps of 256
     * above. ImageSavePriority, InfoFilePath and InfoFileData take 1048576 to 1048578.
     */
    public static final int ImageSavePriority = 1048576;
    public static final int InfoFilePath = 1048577;
    public static final int InfoFileData = 1048578;

    /**
     * 2097408 is 0x200100. The names here run from it through ConfigPerspectiveSize at 2097436,
     * twenty-nine consecutive values.
     */
    public static final int ConfigTempDirectory = 2097408;
    public static final int ConfigSaveDirectory = 2097409;
    public static final int ConfigCacheServerUrl = 2097410;
    public static final int ConfigLog = 2097411;
    public static final int ConfigTcpPort = 2097412;
    public static final int ConfigSVGTcpPort = 2097413;
    public static final int ConfigHostName = 2097414;
    public static final int ConfigAcceptExOutstanding = 2097415;
    public static final int ConfigAffinityMask = 2097416;
    public static final int ConfigClientInitTimeout = 2097417;
    public static final int ConfigViewIdleTimeout = 2097418;
    public static final int ConfigSaveAutoReleaseTimeout = 2097419;
    public static final int ConfigTextFaceCacheSize = 2097420;
    public static final int ConfigResampleKernelCacheSize = 2097421;
    public static final int ConfigImageCacheSize = 2097422;
    public static final int ConfigLookupFonts = 2097423;
    public static final int ConfigUseSplinesForBicubicResampler = 2097424;
    public static final int ConfigUseHighQualityAutoDownSampler = 2097425;
    public static final int ConfigMaxNonDsfSize = 2097426;
    public static final int ConfigMaxMessageSize = 2097427;
    public static final int ConfigPhysicalMemory = 2097428;
    public static final int ConfigWorkerThreads = 2097429;
    public static final int ConfigIrMaxNonPyrVignetteSize = 2097430;
    public static final int ConfigIrMaxDefaultVisibleObjects = 2097431;
    public static final int ConfigIrMaxTextureSizeFactor = 2097432;
    public static final int ConfigTraceClient = 2097433;
    public static final int ConfigTraceStatsInterval = 2097434;
    public static final int ConfigRootPath = 2097435;
    public static final int ConfigPerspectiveSize = 2097436;

    /**
     * 2162688 is 0x210000. Seven consecutive values end at KBytesInactive, 2162694, and
     * ServerOSName sits in the middle at 2162690 rather than apart from the KBytes names.
     */
    public static final int KBytesActive = 2162688;
    public static final int KBytesPurgeable = 2162689;
    public static final int ServerOSName = 2162690;
    public static final int KBytesVirtual = 2162691;
    public static final int KBytesResident = 2162692;
    public static final int KBytesLargestVirtualFreeBlock = 2162693;
    public static final int KBytesInactive = 2162694;

    /**
     * Unlike the earlier runs, this one starts one past a round value: 3145729 is 0x300001. The
     * integer 3145728 has no constant, so stringStatic returns its unknown text for it. The run
     * ends at TextDither, 3145754.
     */
    public static final int TextColor = 3145729;
    public static final int TextBgColor = 3145730;
    public static final int TextHalign = 3145731;
    public static final int TextValign = 3145732;
    public static final int TextAntialias = 3145733;
    public static final int TextCustDir = 3145734;
    public static final int TextXDpi = 3145735;
    public static final int TextYDpi = 3145736;
    public static final int TextFitMode = 3145737;
    public static final int TextRgbOutputColorProfile = 3145738;
    public static final int TextCmykOutputColorProfile = 3145739;
    public static final int TextGrayOutputColorProfile = 3145740;
    public static final int TextAllowLineBreak = 3145741;
    public static final int TextAllowSyntheticFonts = 3145742;
    public static final int TextAllowBreakOnNonSpace = 3145743;
    public static final int TextIgnoreLeadingAndTrailingParagraphs = 3145744;
    public static final int TextApplyXInsetMargin = 3145745;
    public static final int TextApplyYInsetMargin = 3145746;
    public static final int TextAllowVerticalAlignment = 3145747;
    public static final int TextAllowCopyFitting = 3145748;
    public static final int TextRgbInputColorProfile = 3145749;
    public static final int TextCmykInputColorProfile = 3145750;
    public static final int TextGrayInputColorProfile = 3145751;
    public static final int TextRenderIntent = 3145752;
    public static final int TextBlackPointCompensation = 3145753;
    public static final int TextDither = 3145754;


    /**
     * Also starts one past a round value, at 4194305 or 0x400001, which leaves 4194304 without a
     * name. The sixteen constants end at 4194320.
     */
    public static final int AnchorText = 4194305;
    public static final int AnchorTextDefaultFont = 4194306;
    public static final int AnchorTextFontName = 4194307;
    public static final int AnchorTextFontFile = 4194308;
    public static final int AnchorTextFontMetricsFile = 4194309;
    public static final int AnchorTextKerningTable = 4194310;
    public static final int AnchorTextIsBold = 4194311;
    public static final int AnchorTextIsItalic = 4194312;
    public static final int AnchorRtfErrorId = 4194313;
    public static final int AnchorRtfError = 4194314;
    public static final int AnchorRtfCharacterNumber = 4194315;
    public static final int AnchorTextType = 4194316;
    public static final int AnchorTextPath = 4194317;
    public static final int AnchorTextPathExclusion = 4194318;
    public static final int AnchorTextFlowType = 4194319;
    public static final int AnchorTextLayoutType = 4194320;

    /**
     * 5242880 is 0x500000. This last run is not consecutive: after ImageRenderingSchema at 5242881
     * the next value is VignetteName at 5242896, which is 0x500010, so 5242882 through 5242895
     * have no name.
     */
    public static final int ImageRendering = 5242880;
    public static final int ImageRenderingSchema = 5242881;
    public static final int VignetteName = 5242896;
    public static final int VignetteVersion = 5242897;
    /**
     * VignetteDefaultObject is 5242899, skipping 5242898, and VignetteMD5 at 5242901 skips
     * 5242900. Neither skipped integer has a name in stringStatic.
     */
    public static final int VignetteDefaultObject = 5242899;
    public static final int VignetteMD5 = 5242901;
    public static final int VignetteMinScale = 5242902;
    public static final int VignetteMaxScale = 5242903;
    public static final int VignetteResolutionMin = 5242904;
    public static final int VignetteResolutionMax = 5242905;
    public static final int VignetteResolutionAvg = 5242906;
    public static final int VignettePreviousObject = 5242907;
    public static final int VignetteObject = 5242908;
    public static final int VignetteObjectX = 5242909;
    public static final int VignetteObjectY = 5242910;
    public static final int VignetteObjectLevel = 5242911;
    public static final int VignetteViewObject = 5242912;
    public static final int VignetteViewObjectIdent = 5242913;
    public static final int VignetteViewObjectZorder = 5242914;
    public static final int VignetteViewObjectAttributes = 5242915;
    public static final int VignetteViewNumObjects = 5242916;
    public static final int VignetteViewNumOverlapping = 5242917;
    public static final int VignetteViewNumRenderable = 5242918;
    public static final int VignetteViewNumTexturable = 5242919;
    public static final int VignetteViewNumVisible = 5242920;
    public static final int VignetteViewObjectMaskX = 5242921;
    public static final int VignetteViewObjectMaskY = 5242922;
    public static final int VignetteViewObjectMaskWidth = 5242923;
    public static final int VignetteViewObjectMaskHeight = 5242924;
    public static final int VignetteViewObjectResolution = 5242925;
    /**
     * This group starts at 5242928, 0x500030, which leaves 5242926 and 5242927 without a name
     * after VignetteViewObjectResolution.
     */
    public static final int MaterialAlign = 5242928;
    public static final int MaterialBgc = 5242929;
    public static final int MaterialColor = 5242930;
    public static final int MaterialGloss = 5242931;
    public static final int MaterialType = 5242932;
    public static final int MaterialOpacity = 5242933;
    public static final int MaterialQuality = 5242934;
    public static final int MaterialRoughness = 5242935;
    public static final int MaterialSharpen = 5242936;
    public static final int MaterialIllum = 5242937;
    public static final int MaterialRenderConfig = 5242938;
    public static final int MaterialId = 5242939;
    /**
     * MaterialMatch jumps to 5242944, 0x500040, so 5242940 to 5242943 after MaterialId have no
     * name. Later groups in this run also start on multiples of sixteen above 5242880: 0x500050,
     * 0x500060, and so on up to 0x5000E0.
     */
    public static final int MaterialMatch = 5242944;
    public static final int MaterialResolution = 5242945;
    public static final int MaterialRotate = 5242946;
    public static final int MaterialXOrigin = 5242947;
    public static final int MaterialYOrigin = 5242948;
    public static final int MaterialXPos = 5242949;
    public static final int MaterialYPos = 5242950;
    public static final int MaterialMinResolution = 5242951;
    public static final int MaterialXOriginNorm = 5242952;
    public static final int MaterialYOriginNorm = 5242953;
    public static final int MaterialXPosAbs = 5242954;
    public static final int MaterialYPosAbs = 5242955;
    /**
     * 5242960 is 0x500050. The five size and thickness constants run to 5242964.
     */
    public static final int MaterialObjectXDim = 5242960;
    public static final int MaterialObjectYDim = 5242961;
    public static final int MaterialObjectThickness = 5242962;
    public static final int MaterialObjectMaxThickness = 5242963;
    public static final int MaterialObjectMaxArea = 5242964;
    /**
     * 5242976 is 0x500060. MaterialRenderGlass at 5242978 skips 5242977, which has no constant.
     */
    public static final int MaterialStyleFilename = 5242976;
    public static final int MaterialRenderGlass = 5242978;
    /**
     * 5242992 is 0x500070. The three grout constants end at 5242994.
     */
    public static final int MaterialGroutWidth = 5242992;
    public static final int MaterialNewGroutWidth = 5242993;
    public static final int MaterialNewGroutColor = 5242994;
    /**
     * 5243008 is 0x500080. Vignette names resume here after the material names within the same
     * run, so numeric order does not follow name prefixes.
     */
    public static final int VignetteDefaultVisibility = 5243008;
    public static final int VignetteObjFail = 5243009;
    public static final int VignetteSelFail = 5243010;
    public static final int VignetteRenderScene = 5243011;
    /**
     * 5243024 is 0x500090. It starts three consecutive constants ending with VignetteType at
     * 5243026.
     */
    public static final int VignetteNumOverlapping = 5243024;
    public static final int VignetteMaxOverlapping = 5243025;
    public static final int VignetteType = 5243026;
    /**
     * 5243040 is 0x5000A0. The three embed constants take 5243040 to 5243042.
     */
    public static final int MaterialEmbedName = 5243040;
    public static final int MaterialEmbedIdx = 5243041;
    public static final int MaterialEmbedVignette = 5243042;
    /**
     * MaterialForceTemplate stands alone at 5243056, 0x5000B0. The integers on either side of it
     * up to the next group have no name.
     */
    public static final int MaterialForceTemplate = 5243056;
    /**
     * 5243072 is 0x5000C0. The eight decal constants run without a gap to 5243079.
     */
    public static final int VignetteViewDecalXPos = 5243072;
    public static final int VignetteViewDecalYPos = 5243073;
    public static final int VignetteViewDecalXPosAbs = 5243074;
    public static final int VignetteViewDecalYPosAbs = 5243075;
    public static final int VignetteViewDecalUAngle = 5243076;
    public static final int VignetteViewDecalVAngle = 5243077;
    public static final int VignetteViewDecalUScale = 5243078;
    public static final int VignetteViewDecalVScale = 5243079;
    /**
     * 5243088 is 0x5000D0. The six render-view constants run to 5243093.
     */
    public static final int RenderViewCamera = 5243088;
    public static final int RenderViewScale = 5243089;
    public static final int RenderViewWidth = 5243090;
    public static final int RenderViewHeight = 5243091;
    public static final int RenderViewMask = 5243092;
    public static final int RenderViewObject = 5243093;
    /**
     * 5243104 is 0x5000E0. TextureGroutWidth at 5243106 is the largest value, which is why
     * maxValueStatic returns it. A new constant above it has to change maxValueStatic as well.
     */
    public static final int TextureEncoding = 5243104;
    public static final int TextureResolution = 5243105;
    public static final int TextureGroutWidth = 5243106;


    /**
     * Calls Ipp.Assert with a literal false and the message "IppPropId ctor", so constructing an
     * object always reaches that assertion. The constants and static methods need no instance,
     * while the EnumOps instance methods below do.
     */
    public IppPropId()
    {
        Ipp.Assert(false, "IppPropId ctor");
    }

    /**
     * Returns the name for a value through a switch over the constants. Each case label is a
     * compile-time constant, so two constants with the same value would stop the switch from
     * compiling, which keeps the values distinct. A value with no case, such as the gap 65838 or
     * the -1 from valueStatic, falls through to the default text. A new constant needs its own
     * case here, or it prints as unknown.
     */
    public static String stringStatic(int value)
    {
        switch (value)
        {
            // For example, stringStatic(0) returns "None" and stringStatic(65792) returns "XDim".
            // Each returned text is exactly the constant's identifier, which is what lets
            // valueStatic reverse the mapping.
            case IppPropId.None:
                return "None";
            case IppPropId.XDim:
                return "XDim";
            case IppPropId.YDim:
                return "YDim";
            case IppPropId.XDpi:
                return "XDpi";
            case IppPropId.YDpi:
                return "YDpi";
            case IppPropId.ColorModel:
                return "ColorModel";
            case IppPropId.PixelType:
                return "PixelType";
            case IppPropId.ImageFormat:
                return "ImageFormat";
            case IppPropId.ImageLayout:
                return "ImageLayout";
            case IppPropId.ImageEncoding:
                return "ImageEncoding";
            case IppPropId.JpegQuality:
                return "JpegQuality";
            case IppPropId.DoAlpha:
                return "DoAlpha";
            case IppPropId.HasAlpha:
                return "HasAlpha";
            case IppPropId.ServerScaling:
                return "ServerScaling";
            case IppPropId.ImageHasSecondary:
                return "ImageHasSecondary";
            case IppPropId.PixelDepth:
                return "PixelDepth";
            case IppPropId.MaxScale:
                return "MaxScale";
            case IppPropId.MinScale:
                return "MinScale";
            case IppPropId.JpegIncludeTable:
                return "JpegIncludeTable";
            case IppPropId.XPos:
                return "XPos";
            case IppPropId.YPos:
                return "YPos";
            case IppPropId.ImagePixelType:
                return "ImagePixelType";
            case IppPropId.ImageInputProfile:
                return "ImageInputProfile";
            case IppPropId.JpegDownsampleChrominance:
                return "JpegDownsampleChrominance";
            case IppPropId.RequestAlphaOnly:
                return "RequestAlphaOnly";
            case IppPropId.EmbedIccProfile:
                return "EmbedIccProfile";
            // WatermarkImage (65817) and WatermarkImageId (67588) are separate cases with separate
            // texts, even though one name is a prefix of the other.
            case IppPropId.WatermarkImage:
                return "WatermarkImage";
            case IppPropId.NumberColormapEntries:
                return "NumberColormapEntries";
            case IppPropId.ColormapEntries:
                return "ColormapEntries";
            case IppPropId.ColormapType:
                return "ColormapType";
            case IppPropId.DitherType:
                return "DitherType";
            case IppPropId.ColorProfileMismatchAction:
                return "ColorProfileMismatchAction";
            case IppPropId.HasEmbeddedColorProfile:
                return "HasEmbeddedColorProfile";
            case IppPropId.EmbedPhotoshopPaths:
                return "EmbedPhotoshopPaths";
            case IppPropId.ColorProfileDescription:
                return "ColorProfileDescription";
            case IppPropId.SvgDocument:
                return "SvgDocument";
            case IppPropId.ColorProfileSignature:
                return "ColorProfileSignature";
            case IppPropId.AllowDomains:
                return "AllowDomains";
            case IppPropId.EmbedXmpData:
                return "EmbedXmpData";
            case IppPropId.ColorProfileFileName:
                return "ColorProfileFileName";
            case IppPropId.HasEmbeddedPhotoshopPaths:
                return "HasEmbeddedPhotoshopPaths";
            case IppPropId.HasEmbeddedXmpData:
                return "HasEmbeddedXmpData";
            case IppPropId.XmpData:
                return "XmpData";
            case IppPropId.DoColormap:
                return "DoColormap";
            case IppPropId.ProgressiveJpegScanType:
                return "ProgressiveJpegScanType";
            case IppPropId.RequestingUrl:
                return "RequestingUrl";
            case IppPropId.WebPQuality:
                return "WebPQuality";
            // The JpegMaximumBytes case follows WebPQuality, and there is no case for 65838 or
            // 65839, so both reach the default branch.
            case IppPropId.JpegMaximumBytes:
                return "JpegMaximumBytes";
            // A step between runs: 66048 lands here and returns "UserName", while 66047 matches no
            // case and returns the unknown text.
            case IppPropId.UserName:
                return "UserName";
            case IppPropId.LoginName:
                return "LoginName";
            case IppPropId.Privilege:
                return "Privilege";
            case IppPropId.Name:
                return "Name";
            case IppPropId.Description:
                return "Description";
            case IppPropId.Notes:
                return "Notes";
            case IppPropId.Caption:
                return "Caption";
            case IppPropId.Title:
                return "Title";
            case IppPropId.Created:
                return "Created";
            case IppPropId.Entered:
                return "Entered";
            case IppPropId.Modified:
                return "Modified";
            case IppPropId.FileName:
                return "FileName";
            case IppPropId.FolderName:
                return "FolderName";
            case IppPropId.FilePath:
                return "FilePath";
            case IppPropId.FileSize:
                return "FileSize";
            case IppPropId.ServerOwned:
                return "ServerOwned";
            case IppPropId.OriginalFileName:
                return "OriginalFileName";
            case IppPropId.Application:
                return "Application";
            case IppPropId.Author:
                return "Author";
            case IppPropId.Revision:
                return "Revision";
            case IppPropId.EntryId:
                return "EntryId";
            case IppPropId.VersionMajor:
                return "VersionMajor";
            case IppPropId.VersionMinor:
                return "VersionMinor";
            case IppPropId.ClientType:
                return "ClientType";
            case IppPropId.LowVersionMinor:
                return "LowVersionMinor";
            case IppPropId.HighVersionMinor:
                return "HighVersionMinor";
            case IppPropId.LowVersionMajor:
                return "LowVersionMajor";
            case IppPropId.HighVersionMajor:
                return "HighVersionMajor";
            case IppPropId.TransactionId:
                return "TransactionId";
            case IppPropId.LineNumber:
                return "LineNumber";
            case IppPropId.SourceFileName:
                return "SourceFileName";
            case IppPropId.FileId:
                return "FileId";
            // 67328 returns "TileXDim". The 241 integers from 67087 to 67327 between FileId and
            // here have no case.
            case IppPropId.TileXDim:
                return "TileXDim";
            case IppPropId.TileYDim:
                return "TileYDim";
            case IppPropId.MaxPipeBytes:
                return "MaxPipeBytes";
            case IppPropId.Gamma:
                return "Gamma";
            case IppPropId.TilePadding:
                return "TilePadding";
            case IppPropId.ViewClipPath:
                return "ViewClipPath";
            case IppPropId.ViewBackground:
                return "ViewBackground";
            case IppPropId.ViewPriority:
                return "ViewPriority";
            case IppPropId.TileAddrReduce:
                return "TileAddrReduce";
            case IppPropId.TotalViews:
                return "TotalViews";
            case IppPropId.MaxViews:
                return "MaxViews";
            case IppPropId.ViewId:
                return "ViewId";
            case IppPropId.StateId:
                return "StateId";
            case IppPropId.ViewPixelType:
                return "ViewPixelType";
            case IppPropId.ViewProfile:
                return "ViewProfile";
            case IppPropId.ViewBackgroundPixel:
                return "ViewBackgroundPixel";
            case IppPropId.XScale:
                return "XScale";
            case IppPropId.YScale:
                return "YScale";
            case IppPropId.ViewProfileUri:
                return "ViewProfileUri";
            case IppPropId.WatermarkCreatorId:
                return "WatermarkCreatorId";
            case IppPropId.WatermarkCreatorPin:
                return "WatermarkCreatorPin";
            case IppPropId.WatermarkDistributorId:
                return "WatermarkDistributorId";
            case IppPropId.WatermarkDistributorPin:
                return "WatermarkDistributorPin";
            case IppPropId.WatermarkImageId:
                return "WatermarkImageId";
            case IppPropId.WatermarkTransactionId:
                return "WatermarkTransactionId";
            case IppPropId.WatermarkCopyright1:
                return "WatermarkCopyright1";
            case IppPropId.WatermarkCopyright2:
                return "WatermarkCopyright2";
            case IppPropId.WatermarkAdult:
                return "WatermarkAdult";
            case IppPropId.WatermarkRestricted:
                return "WatermarkRestricted";
            case IppPropId.WatermarkCopyProtected:
                return "WatermarkCopyProtected";
            case IppPropId.WatermarkDurability:
                return "WatermarkDurability";
            case IppPropId.WatermarkSourceResolution:
                return "WatermarkSourceResolution";
            case IppPropId.WatermarkTargetResolution:
                return "WatermarkTargetResolution";
            case IppPropId.WatermarkType:
                return "WatermarkType";
            case IppPropId.WatermarkChroma:
                return "WatermarkChroma";
            // The values jump here to 1048576 and beyond. The switch handles this spread directly,
            // with no range check before it.
            case IppPropId.ImageSavePriority:
                return "ImageSavePriority";
            case IppPropId.InfoFilePath:
                return "InfoFilePath";
            case IppPropId.InfoFileData:
                return "InfoFileData";
            case IppPropId.ConfigTempDirectory:
                return "ConfigTempDirectory";
            case IppPropId.ConfigSaveDirectory:
                return "ConfigSaveDirectory";
            case IppPropId.ConfigCacheServerUrl:
                return "ConfigCacheServerUrl";
            case IppPropId.ConfigLog:
                return "ConfigLog";
            case IppPropId.ConfigTcpPort:
                return "ConfigTcpPort";
            case IppPropId.ConfigSVGTcpPort:
                return "ConfigSVGTcpPort";
            case IppPropId.ConfigHostName:
                return "ConfigHostName";
            case IppPropId.ConfigAcceptExOutstanding:
                return "ConfigAcceptExOutstanding";
            case IppPropId.ConfigAffinityMask:
                return "ConfigAffinityMask";
            case IppPropId.ConfigClientInitTimeout:
                return "ConfigClientInitTimeout";
            case IppPropId.ConfigViewIdleTimeout:
                return "ConfigViewIdleTimeout";
            case IppPropId.ConfigSaveAutoReleaseTimeout:
                return "ConfigSaveAutoReleaseTimeout";
            case IppPropId.ConfigTextFaceCacheSize:
                return "ConfigTextFaceCacheSize";
            case IppPropId.ConfigResampleKernelCacheSize:
                return "ConfigResampleKernelCacheSize";
            case IppPropId.ConfigImageCacheSize:
                return "ConfigImageCacheSize";
            case IppPropId.ConfigLookupFonts:
                return "ConfigLookupFonts";
            case IppPropId.ConfigUseSplinesForBicubicResampler:
                return "ConfigUseSplinesForBicubicResampler";
            case IppPropId.ConfigUseHighQualityAutoDownSampler:
                return "ConfigUseHighQualityAutoDownSampler";
            case IppPropId.ConfigMaxNonDsfSize:
                return "ConfigMaxNonDsfSize";
            case IppPropId.ConfigMaxMessageSize:
                return "ConfigMaxMessageSize";
            case IppPropId.ConfigPhysicalMemory:
                return "ConfigPhysicalMemory";
            case IppPropId.ConfigWorkerThreads:
                return "ConfigWorkerThreads";
            case IppPropId.ConfigIrMaxNonPyrVignetteSize:
                return "ConfigIrMaxNonPyrVignetteSize";
            case IppPropId.ConfigIrMaxDefaultVisibleObjects:
                return "ConfigIrMaxDefaultVisibleObjects";
            case IppPropId.ConfigIrMaxTextureSizeFactor:
                return "ConfigIrMaxTextureSizeFactor";
            case IppPropId.ConfigTraceClient:
                return "ConfigTraceClient";
            case IppPropId.ConfigTraceStatsInterval:
                return "ConfigTraceStatsInterval";
            case IppPropId.ConfigRootPath:
                return "ConfigRootPath";
            case IppPropId.ConfigPerspectiveSize:
                return "ConfigPerspectiveSize";
            case IppPropId.KBytesActive:
                return "KBytesActive";
            case IppPropId.KBytesPurgeable:
                return "KBytesPurgeable";
            case IppPropId.ServerOSName:
                return "ServerOSName";
            case IppPropId.KBytesVirtual:
                return "KBytesVirtual";
            case IppPropId.KBytesResident:
                return "KBytesResident";
            case IppPropId.KBytesLargestVirtualFreeBlock:
                return "KBytesLargestVirtualFreeBlock";
            case IppPropId.KBytesInactive:
                return "KBytesInactive";
            // 3145729 returns "TextColor". 3145728, one below it, matches nothing and returns the
            // unknown text.
            case IppPropId.TextColor:
                return "TextColor";
            case IppPropId.TextBgColor:
                return "TextBgColor";
            case IppPropId.TextHalign:
                return "TextHalign";
            case IppPropId.TextValign:
                return "TextValign";
            case IppPropId.TextAntialias:
                return "TextAntialias";
            case IppPropId.TextCustDir:
                return "TextCustDir";
            case IppPropId.TextXDpi:
                return "TextXDpi";
            case IppPropId.TextYDpi:
                return "TextYDpi";
            case IppPropId.TextFitMode:
                return "TextFitMode";
            case IppPropId.TextRgbOutputColorProfile:
                return "TextRgbOutputColorProfile";
            case IppPropId.TextCmykOutputColorProfile:
                return "TextCmykOutputColorProfile";
            case IppPropId.TextGrayOutputColorProfile:
                return "TextGrayOutputColorProfile";
            case IppPropId.TextAllowLineBreak:
                return "TextAllowLineBreak";
            case IppPropId.TextAllowSyntheticFonts:
                return "TextAllowSyntheticFonts";
            case IppPropId.TextAllowBreakOnNonSpace:
                return "TextAllowBreakOnNonSpace";
            case IppPropId.TextIgnoreLeadingAndTrailingParagraphs:
                return "TextIgnoreLeadingAndTrailingParagraphs";
            case IppPropId.TextApplyXInsetMargin:
                return "TextApplyXInsetMargin";
            case IppPropId.TextApplyYInsetMargin:
                return "TextApplyYInsetMargin";
            case IppPropId.TextAllowVerticalAlignment:
                return "TextAllowVerticalAlignment";
            case IppPropId.TextAllowCopyFitting:
                return "TextAllowCopyFitting";
            case IppPropId.TextRgbInputColorProfile:
                return "TextRgbInputColorProfile";
            case IppPropId.TextCmykInputColorProfile:
                return "TextCmykInputColorProfile";
            case IppPropId.TextGrayInputColorProfile:
                return "TextGrayInputColorProfile";
            case IppPropId.TextRenderIntent:
                return "TextRenderIntent";
            case IppPropId.TextBlackPointCompensation:
                return "TextBlackPointCompensation";
            case IppPropId.TextDither:
                return "TextDither";
            case IppPropId.AnchorText:
                return "AnchorText";
            case IppPropId.AnchorTextDefaultFont:
                return "AnchorTextDefaultFont";
            case IppPropId.AnchorTextFontName:
                return "AnchorTextFontName";
            case IppPropId.AnchorTextFontFile:
                return "AnchorTextFontFile";
            case IppPropId.AnchorTextFontMetricsFile:
                return "AnchorTextFontMetricsFile";
            case IppPropId.AnchorTextKerningTable:
                return "AnchorTextKerningTable";
            case IppPropId.AnchorTextIsBold:
                return "AnchorTextIsBold";
            case IppPropId.AnchorTextIsItalic:
                return "AnchorTextIsItalic";
            case IppPropId.AnchorRtfErrorId:
                return "AnchorRtfErrorId";
            case IppPropId.AnchorRtfError:
                return "AnchorRtfError";
            case IppPropId.AnchorRtfCharacterNumber:
                return "AnchorRtfCharacterNumber";
            case IppPropId.AnchorTextType:
                return "AnchorTextType";
            case IppPropId.AnchorTextPath:
                return "AnchorTextPath";
            case IppPropId.AnchorTextPathExclusion:
                return "AnchorTextPathExclusion";
            case IppPropId.AnchorTextFlowType:
                return "AnchorTextFlowType";
            case IppPropId.AnchorTextLayoutType:
                return "AnchorTextLayoutType";
            // The cases for the last, gappy run start here. 5242882 through 5242895 have no case
            // and reach the default.
            case IppPropId.ImageRendering:
                return "ImageRendering";
            case IppPropId.ImageRenderingSchema:
                return "ImageRenderingSchema";
            case IppPropId.VignetteName:
                return "VignetteName";
            case IppPropId.VignetteVersion:
                return "VignetteVersion";
            case IppPropId.VignetteDefaultObject:
                return "VignetteDefaultObject";
            case IppPropId.VignetteMD5:
                return "VignetteMD5";
            case IppPropId.VignetteMinScale:
                return "VignetteMinScale";
            case IppPropId.VignetteMaxScale:
                return "VignetteMaxScale";
            case IppPropId.VignetteResolutionMin:
                return "VignetteResolutionMin";
            case IppPropId.VignetteResolutionMax:
                return "VignetteResolutionMax";
            case IppPropId.VignetteResolutionAvg:
                return "VignetteResolutionAvg";
            case IppPropId.VignettePreviousObject:
                return "VignettePreviousObject";
            case IppPropId.VignetteObject:
                return "VignetteObject";
            case IppPropId.VignetteObjectX:
                return "VignetteObjectX";
            case IppPropId.VignetteObjectY:
                return "VignetteObjectY";
            case IppPropId.VignetteObjectLevel:
                return "VignetteObjectLevel";
            case IppPropId.VignetteViewObject:
                return "VignetteViewObject";
            case IppPropId.VignetteViewObjectIdent:
                return "VignetteViewObjectIdent";
            case IppPropId.VignetteViewObjectZorder:
                return "VignetteViewObjectZorder";
            case IppPropId.VignetteViewObjectAttributes:
                return "VignetteViewObjectAttributes";
            case IppPropId.VignetteViewNumObjects:
                return "VignetteViewNumObjects";
            case IppPropId.VignetteViewNumOverlapping:
                return "VignetteViewNumOverlapping";
            case IppPropId.VignetteViewNumRenderable:
                return "VignetteViewNumRenderable";
            case IppPropId.VignetteViewNumTexturable:
                return "VignetteViewNumTexturable";
            case IppPropId.VignetteViewNumVisible:
                return "VignetteViewNumVisible";
            case IppPropId.VignetteViewObjectMaskX:
                return "VignetteViewObjectMaskX";
            case IppPropId.VignetteViewObjectMaskY:
                return "VignetteViewObjectMaskY";
            case IppPropId.VignetteViewObjectMaskWidth:
                return "VignetteViewObjectMaskWidth";
            case IppPropId.VignetteViewObjectMaskHeight:
                return "VignetteViewObjectMaskHeight";
            case IppPropId.VignetteViewObjectResolution:
                return "VignetteViewObjectResolution";
            case IppPropId.MaterialAlign:
                return "MaterialAlign";
            case IppPropId.MaterialBgc:
                return "MaterialBgc";
            case IppPropId.MaterialColor:
                return "MaterialColor";
            case IppPropId.MaterialGloss:
                return "MaterialGloss";
            case IppPropId.MaterialType:
                return "MaterialType";
            case IppPropId.MaterialOpacity:
                return "MaterialOpacity";
            case IppPropId.MaterialQuality:
                return "MaterialQuality";
            case IppPropId.MaterialRoughness:
                return "MaterialRoughness";
            case IppPropId.MaterialSharpen:
                return "MaterialSharpen";
            case IppPropId.MaterialIllum:
                return "MaterialIllum";
            case IppPropId.MaterialRenderConfig:
                return "MaterialRenderConfig";
            case IppPropId.MaterialId:
                return "MaterialId";
            case IppPropId.MaterialMatch:
                return "MaterialMatch";
            case IppPropId.MaterialResolution:
                return "MaterialResolution";
            case IppPropId.MaterialRotate:
                return "MaterialRotate";
            case IppPropId.MaterialXOrigin:
                return "MaterialXOrigin";
            case IppPropId.MaterialYOrigin:
                return "MaterialYOrigin";
            case IppPropId.MaterialXPos:
                return "MaterialXPos";
            case IppPropId.MaterialYPos:
                return "MaterialYPos";
            case IppPropId.MaterialMinResolution:
                return "MaterialMinResolution";
            case IppPropId.MaterialXOriginNorm:
                return "MaterialXOriginNorm";
            case IppPropId.MaterialYOriginNorm:
                return "MaterialYOriginNorm";
            case IppPropId.MaterialXPosAbs:
                return "MaterialXPosAbs";
            case IppPropId.MaterialYPosAbs:
                return "MaterialYPosAbs";
            case IppPropId.MaterialObjectXDim:
                return "MaterialObjectXDim";
            case IppPropId.MaterialObjectYDim:
                return "MaterialObjectYDim";
            case IppPropId.MaterialObjectThickness:
                return "MaterialObjectThickness";
            case IppPropId.MaterialObjectMaxThickness:
                return "MaterialObjectMaxThickness";
            case IppPropId.MaterialObjectMaxArea:
                return "MaterialObjectMaxArea";
            case IppPropId.MaterialStyleFilename:
                return "MaterialStyleFilename";
            case IppPropId.MaterialRenderGlass:
                return "MaterialRenderGlass";
            case IppPropId.MaterialGroutWidth:
                return "MaterialGroutWidth";
            case IppPropId.MaterialNewGroutWidth:
                return "MaterialNewGroutWidth";
            case IppPropId.MaterialNewGroutColor:
                return "MaterialNewGroutColor";
            case IppPropId.VignetteDefaultVisibility:
                return "VignetteDefaultVisibility";
            case IppPropId.VignetteObjFail:
                return "VignetteObjFail";
            case IppPropId.VignetteSelFail:
                return "VignetteSelFail";
            case IppPropId.VignetteRenderScene:
                return "VignetteRenderScene";
            case IppPropId.VignetteNumOverlapping:
                return "VignetteNumOverlapping";
            case IppPropId.VignetteMaxOverlapping:
                return "VignetteMaxOverlapping";
            case IppPropId.VignetteType:
                return "VignetteType";
            case IppPropId.MaterialEmbedName:
                return "MaterialEmbedName";
            case IppPropId.MaterialEmbedIdx:
                return "MaterialEmbedIdx";
            case IppPropId.MaterialEmbedVignette:
                return "MaterialEmbedVignette";
            case IppPropId.MaterialForceTemplate:
                return "MaterialForceTemplate";
            case IppPropId.VignetteViewDecalXPos:
                return "VignetteViewDecalXPos";
            case IppPropId.VignetteViewDecalYPos:
                return "VignetteViewDecalYPos";
            case IppPropId.VignetteViewDecalXPosAbs:
                return "VignetteViewDecalXPosAbs";
            case IppPropId.VignetteViewDecalYPosAbs:
                return "VignetteViewDecalYPosAbs";
            case IppPropId.VignetteViewDecalUAngle:
                return "VignetteViewDecalUAngle";
            case IppPropId.VignetteViewDecalVAngle:
                return "VignetteViewDecalVAngle";
            case IppPropId.VignetteViewDecalUScale:
                return "VignetteViewDecalUScale";
            case IppPropId.VignetteViewDecalVScale:
                return "VignetteViewDecalVScale";
            case IppPropId.RenderViewCamera:
                return "RenderViewCamera";
            case IppPropId.RenderViewScale:
                return "RenderViewScale";
            case IppPropId.RenderViewWidth:
                return "RenderViewWidth";
            case IppPropId.RenderViewHeight:
                return "RenderViewHeight";
            case IppPropId.RenderViewMask:
                return "RenderViewMask";
            case IppPropId.RenderViewObject:
                return "RenderViewObject";
            case IppPropId.TextureEncoding:
                return "TextureEncoding";
            case IppPropId.TextureResolution:
                return "TextureResolution";
            // The highest value, 5243106, returns "TextureGroutWidth". Any value above it, and any
            // negative value, reaches the default.
            case IppPropId.TextureGroutWidth:
                return "TextureGroutWidth";

            // Returns a fixed marker instead of throwing, so Print and PrintArray never fail on an
            // unknown value. The marker is not a valid name: passing it to valueStatic matches
            // nothing and reaches that method's assertion.
            default:
                return "??? Unknown IppPropId";
        }

    }

    /**
     * Returns the value for a name by testing it with exact, case-sensitive String.equals against
     * each of the 288 names in turn, returning at the first match. A null name throws
     * NullPointerException at the first equals call. A name with different case or extra spaces,
     * such as "xdim" or " XDim", matches nothing and reaches the failure path at the end.
     */
    public static int valueStatic(String name)
    {
        // For example, valueStatic("None") returns 0 after one comparison, and valueStatic("XDim")
        // returns 65792 after two.
        if (name.equals("None"))
            return IppPropId.None;
        if (name.equals("XDim"))
            return IppPropId.XDim;
        if (name.equals("YDim"))
            return IppPropId.YDim;
        if (name.equals("XDpi"))
            return IppPropId.XDpi;
        if (name.equals("YDpi"))
            return IppPropId.YDpi;
        if (name.equals("ColorModel"))
            return IppPropId.ColorModel;
        if (name.equals("PixelType"))
            return IppPropId.PixelType;
        if (name.equals("ImageFormat"))
            return IppPropId.ImageFormat;
        if (name.equals("ImageLayout"))
            return IppPropId.ImageLayout;
        if (name.equals("ImageEncoding"))
            return IppPropId.ImageEncoding;
        if (name.equals("JpegQuality"))
            return IppPropId.JpegQuality;
        if (name.equals("DoAlpha"))
            return IppPropId.DoAlpha;
        if (name.equals("HasAlpha"))
            return IppPropId.HasAlpha;
        if (name.equals("ServerScaling"))
            return IppPropId.ServerScaling;
        if (name.equals("ImageHasSecondary"))
            return IppPropId.ImageHasSecondary;
        if (name.equals("PixelDepth"))
            return IppPropId.PixelDepth;
        if (name.equals("MaxScale"))
            return IppPropId.MaxScale;
        if (name.equals("MinScale"))
            return IppPropId.MinScale;
        if (name.equals("JpegIncludeTable"))
            return IppPropId.JpegIncludeTable;
        if (name.equals("XPos"))
            return IppPropId.XPos;
        if (name.equals("YPos"))
            return IppPropId.YPos;
        if (name.equals("ImagePixelType"))
            return IppPropId.ImagePixelType;
        if (name.equals("ImageInputProfile"))
            return IppPropId.ImageInputProfile;
        if (name.equals("JpegDownsampleChrominance"))
            return IppPropId.JpegDownsampleChrominance;
        if (name.equals("RequestAlphaOnly"))
            return IppPropId.RequestAlphaOnly;
        if (name.equals("EmbedIccProfile"))
            return IppPropId.EmbedIccProfile;
        // equals compares whole strings, so "WatermarkImage" resolves here to 65817 and never to
        // WatermarkImageId, whose check comes much later.
        if (name.equals("WatermarkImage"))
            return IppPropId.WatermarkImage;
        if (name.equals("NumberColormapEntries"))
            return IppPropId.NumberColormapEntries;
        if (name.equals("ColormapEntries"))
            return IppPropId.ColormapEntries;
        if (name.equals("ColormapType"))
            return IppPropId.ColormapType;
        if (name.equals("DitherType"))
            return IppPropId.DitherType;
        if (name.equals("ColorProfileMismatchAction"))
            return IppPropId.ColorProfileMismatchAction;
        if (name.equals("HasEmbeddedColorProfile"))
            return IppPropId.HasEmbeddedColorProfile;
        if (name.equals("EmbedPhotoshopPaths"))
            return IppPropId.EmbedPhotoshopPaths;
        if (name.equals("ColorProfileDescription"))
            return IppPropId.ColorProfileDescription;
        if (name.equals("SvgDocument"))
            return IppPropId.SvgDocument;
        if (name.equals("ColorProfileSignature"))
            return IppPropId.ColorProfileSignature;
        if (name.equals("AllowDomains"))
            return IppPropId.AllowDomains;
        if (name.equals("EmbedXmpData"))
            return IppPropId.EmbedXmpData;
        if (name.equals("ColorProfileFileName"))
            return IppPropId.ColorProfileFileName;
        if (name.equals("HasEmbeddedPhotoshopPaths"))
            return IppPropId.HasEmbeddedPhotoshopPaths;
        if (name.equals("HasEmbeddedXmpData"))
            return IppPropId.HasEmbeddedXmpData;
        if (name.equals("XmpData"))
            return IppPropId.XmpData;
        if (name.equals("DoColormap"))
            return IppPropId.DoColormap;
        if (name.equals("ProgressiveJpegScanType"))
            return IppPropId.ProgressiveJpegScanType;
        if (name.equals("RequestingUrl"))
            return IppPropId.RequestingUrl;
        if (name.equals("WebPQuality"))
            return IppPropId.WebPQuality;
        if (name.equals("JpegMaximumBytes"))
            return IppPropId.JpegMaximumBytes;
        if (name.equals("UserName"))
            return IppPropId.UserName;
        if (name.equals("LoginName"))
            return IppPropId.LoginName;
        if (name.equals("Privilege"))
            return IppPropId.Privilege;
        // Only the exact string "Name" matches here. "FileName", "FolderName" and the other names
        // that contain it have their own checks.
        if (name.equals("Name"))
            return IppPropId.Name;
        if (name.equals("Description"))
            return IppPropId.Description;
        if (name.equals("Notes"))
            return IppPropId.Notes;
        if (name.equals("Caption"))
            return IppPropId.Caption;
        if (name.equals("Title"))
            return IppPropId.Title;
        if (name.equals("Created"))
            return IppPropId.Created;
        if (name.equals("Entered"))
            return IppPropId.Entered;
        if (name.equals("Modified"))
            return IppPropId.Modified;
        // "FileName", "OriginalFileName" and "SourceFileName" are three separate checks giving
        // 66816, 66821 and 67085.
        if (name.equals("FileName"))
            return IppPropId.FileName;
        if (name.equals("FolderName"))
            return IppPropId.FolderName;
        if (name.equals("FilePath"))
            return IppPropId.FilePath;
        if (name.equals("FileSize"))
            return IppPropId.FileSize;
        if (name.equals("ServerOwned"))
            return IppPropId.ServerOwned;
        if (name.equals("OriginalFileName"))
            return IppPropId.OriginalFileName;
        if (name.equals("Application"))
            return IppPropId.Application;
        if (name.equals("Author"))
            return IppPropId.Author;
        if (name.equals("Revision"))
            return IppPropId.Revision;
        if (name.equals("EntryId"))
            return IppPropId.EntryId;
        if (name.equals("VersionMajor"))
            return IppPropId.VersionMajor;
        if (name.equals("VersionMinor"))
            return IppPropId.VersionMinor;
        if (name.equals("ClientType"))
            return IppPropId.ClientType;
        if (name.equals("LowVersionMinor"))
            return IppPropId.LowVersionMinor;
        if (name.equals("HighVersionMinor"))
            return IppPropId.HighVersionMinor;
        if (name.equals("LowVersionMajor"))
            return IppPropId.LowVersionMajor;
        if (name.equals("HighVersionMajor"))
            return IppPropId.HighVersionMajor;
        if (name.equals("TransactionId"))
            return IppPropId.TransactionId;
        if (name.equals("LineNumber"))
            return IppPropId.LineNumber;
        if (name.equals("SourceFileName"))
            return IppPropId.SourceFileName;
        if (name.equals("FileId"))
            return IppPropId.FileId;
        if (name.equals("TileXDim"))
            return IppPropId.TileXDim;
        if (name.equals("TileYDim"))
            return IppPropId.TileYDim;
        if (name.equals("MaxPipeBytes"))
            return IppPropId.MaxPipeBytes;
        if (name.equals("Gamma"))
            return IppPropId.Gamma;
        if (name.equals("TilePadding"))
            return IppPropId.TilePadding;
        if (name.equals("ViewClipPath"))
            return IppPropId.ViewClipPath;
        if (name.equals("ViewBackground"))
            return IppPropId.ViewBackground;
        if (name.equals("ViewPriority"))
            return IppPropId.ViewPriority;
        if (name.equals("TileAddrReduce"))
            return IppPropId.TileAddrReduce;
        if (name.equals("TotalViews"))
            return IppPropId.TotalViews;
        if (name.equals("MaxViews"))
            return IppPropId.MaxViews;
        if (name.equals("ViewId"))
            return IppPropId.ViewId;
        if (name.equals("StateId"))
            return IppPropId.StateId;
        if (name.equals("ViewPixelType"))
            return IppPropId.ViewPixelType;
        if (name.equals("ViewProfile"))
            return IppPropId.ViewProfile;
        if (name.equals("ViewBackgroundPixel"))
            return IppPropId.ViewBackgroundPixel;
        if (name.equals("XScale"))
            return IppPropId.XScale;
        if (name.equals("YScale"))
            return IppPropId.YScale;
        if (name.equals("ViewProfileUri"))
            return IppPropId.ViewProfileUri;
        if (name.equals("WatermarkCreatorId"))
            return IppPropId.WatermarkCreatorId;
        if (name.equals("WatermarkCreatorPin"))
            return IppPropId.WatermarkCreatorPin;
        if (name.equals("WatermarkDistributorId"))
            return IppPropId.WatermarkDistributorId;
        if (name.equals("WatermarkDistributorPin"))
            return IppPropId.WatermarkDistributorPin;
        if (name.equals("WatermarkImageId"))
            return IppPropId.WatermarkImageId;
        if (name.equals("WatermarkTransactionId"))
            return IppPropId.WatermarkTransactionId;
        if (name.equals("WatermarkCopyright1"))
            return IppPropId.WatermarkCopyright1;
        if (name.equals("WatermarkCopyright2"))
            return IppPropId.WatermarkCopyright2;
        if (name.equals("WatermarkAdult"))
            return IppPropId.WatermarkAdult;
        if (name.equals("WatermarkRestricted"))
            return IppPropId.WatermarkRestricted;
        if (name.equals("WatermarkCopyProtected"))
            return IppPropId.WatermarkCopyProtected;
        if (name.equals("WatermarkDurability"))
            return IppPropId.WatermarkDurability;
        if (name.equals("WatermarkSourceResolution"))
            return IppPropId.WatermarkSourceResolution;
        if (name.equals("WatermarkTargetResolution"))
            return IppPropId.WatermarkTargetResolution;
        if (name.equals("WatermarkType"))
            return IppPropId.WatermarkType;
        if (name.equals("WatermarkChroma"))
            return IppPropId.WatermarkChroma;
        // The checks follow declaration order. Each name appears once, so the order changes only
        // how many comparisons run before a match, never which value comes back.
        if (name.equals("ImageSavePriority"))
            return IppPropId.ImageSavePriority;
        if (name.equals("InfoFilePath"))
            return IppPropId.InfoFilePath;
        if (name.equals("InfoFileData"))
            return IppPropId.InfoFileData;
        if (name.equals("ConfigTempDirectory"))
            return IppPropId.ConfigTempDirectory;
        if (name.equals("ConfigSaveDirectory"))
            return IppPropId.ConfigSaveDirectory;
        if (name.equals("ConfigCacheServerUrl"))
            return IppPropId.ConfigCacheServerUrl;
        if (name.equals("ConfigLog"))
            return IppPropId.ConfigLog;
        if (name.equals("ConfigTcpPort"))
            return IppPropId.ConfigTcpPort;
        if (name.equals("ConfigSVGTcpPort"))
            return IppPropId.ConfigSVGTcpPort;
        if (name.equals("ConfigHostName"))
            return IppPropId.ConfigHostName;
        if (name.equals("ConfigAcceptExOutstanding"))
            return IppPropId.ConfigAcceptExOutstanding;
        if (name.equals("ConfigAffinityMask"))
            return IppPropId.ConfigAffinityMask;
        if (name.equals("ConfigClientInitTimeout"))
            return IppPropId.ConfigClientInitTimeout;
        if (name.equals("ConfigViewIdleTimeout"))
            return IppPropId.ConfigViewIdleTimeout;
        if (name.equals("ConfigSaveAutoReleaseTimeout"))
            return IppPropId.ConfigSaveAutoReleaseTimeout;
        if (name.equals("ConfigTextFaceCacheSize"))
            return IppPropId.ConfigTextFaceCacheSize;
        if (name.equals("ConfigResampleKernelCacheSize"))
            return IppPropId.ConfigResampleKernelCacheSize;
        if (name.equals("ConfigImageCacheSize"))
            return IppPropId.ConfigImageCacheSize;
        if (name.equals("ConfigLookupFonts"))
            return IppPropId.ConfigLookupFonts;
        if (name.equals("ConfigUseSplinesForBicubicResampler"))
            return IppPropId.ConfigUseSplinesForBicubicResampler;
        if (name.equals("ConfigUseHighQualityAutoDownSampler"))
            return IppPropId.ConfigUseHighQualityAutoDownSampler;
        if (name.equals("ConfigMaxNonDsfSize"))
            return IppPropId.ConfigMaxNonDsfSize;
        if (name.equals("ConfigMaxMessageSize"))
            return IppPropId.ConfigMaxMessageSize;
        if (name.equals("ConfigPhysicalMemory"))
            return IppPropId.ConfigPhysicalMemory;
        if (name.equals("ConfigWorkerThreads"))
            return IppPropId.ConfigWorkerThreads;
        if (name.equals("ConfigIrMaxNonPyrVignetteSize"))
            return IppPropId.ConfigIrMaxNonPyrVignetteSize;
        if (name.equals("ConfigIrMaxDefaultVisibleObjects"))
            return IppPropId.ConfigIrMaxDefaultVisibleObjects;
        if (name.equals("ConfigIrMaxTextureSizeFactor"))
            return IppPropId.ConfigIrMaxTextureSizeFactor;
        if (name.equals("ConfigTraceClient"))
            return IppPropId.ConfigTraceClient;
        if (name.equals("ConfigTraceStatsInterval"))
            return IppPropId.ConfigTraceStatsInterval;
        if (name.equals("ConfigRootPath"))
            return IppPropId.ConfigRootPath;
        if (name.equals("ConfigPerspectiveSize"))
            return IppPropId.ConfigPerspectiveSize;
        if (name.equals("KBytesActive"))
            return IppPropId.KBytesActive;
        if (name.equals("KBytesPurgeable"))
            return IppPropId.KBytesPurgeable;
        if (name.equals("ServerOSName"))
            return IppPropId.ServerOSName;
        if (name.equals("KBytesVirtual"))
            return IppPropId.KBytesVirtual;
        if (name.equals("KBytesResident"))
            return IppPropId.KBytesResident;
        if (name.equals("KBytesLargestVirtualFreeBlock"))
            return IppPropId.KBytesLargestVirtualFreeBlock;
        if (name.equals("KBytesInactive"))
            return IppPropId.KBytesInactive;
        // Example from the middle of the chain: valueStatic("TextColor") returns 3145729, after
        // every earlier name has been compared and rejected.
        if (name.equals("TextColor"))
            return IppPropId.TextColor;
        if (name.equals("TextBgColor"))
            return IppPropId.TextBgColor;
        if (name.equals("TextHalign"))
            return IppPropId.TextHalign;
        if (name.equals("TextValign"))
            return IppPropId.TextValign;
        if (name.equals("TextAntialias"))
            return IppPropId.TextAntialias;
        if (name.equals("TextCustDir"))
            return IppPropId.TextCustDir;
        if (name.equals("TextXDpi"))
            return IppPropId.TextXDpi;
        if (name.equals("TextYDpi"))
            return IppPropId.TextYDpi;
        if (name.equals("TextFitMode"))
            return IppPropId.TextFitMode;
        if (name.equals("TextRgbOutputColorProfile"))
            return IppPropId.TextRgbOutputColorProfile;
        if (name.equals("TextCmykOutputColorProfile"))
            return IppPropId.TextCmykOutputColorProfile;
        if (name.equals("TextGrayOutputColorProfile"))
            return IppPropId.TextGrayOutputColorProfile;
        if (name.equals("TextAllowLineBreak"))
            return IppPropId.TextAllowLineBreak;
        if (name.equals("TextAllowSyntheticFonts"))
            return IppPropId.TextAllowSyntheticFonts;
        if (name.equals("TextAllowBreakOnNonSpace"))
            return IppPropId.TextAllowBreakOnNonSpace;
        if (name.equals("TextIgnoreLeadingAndTrailingParagraphs"))
            return IppPropId.TextIgnoreLeadingAndTrailingParagraphs;
        if (name.equals("TextApplyXInsetMargin"))
            return IppPropId.TextApplyXInsetMargin;
        if (name.equals("TextApplyYInsetMargin"))
            return IppPropId.TextApplyYInsetMargin;
        if (name.equals("TextAllowVerticalAlignment"))
            return IppPropId.TextAllowVerticalAlignment;
        if (name.equals("TextAllowCopyFitting"))
            return IppPropId.TextAllowCopyFitting;
        if (name.equals("TextRgbInputColorProfile"))
            return IppPropId.TextRgbInputColorProfile;
        if (name.equals("TextCmykInputColorProfile"))
            return IppPropId.TextCmykInputColorProfile;
        if (name.equals("TextGrayInputColorProfile"))
            return IppPropId.TextGrayInputColorProfile;
        if (name.equals("TextRenderIntent"))
            return IppPropId.TextRenderIntent;
        if (name.equals("TextBlackPointCompensation"))
            return IppPropId.TextBlackPointCompensation;
        if (name.equals("TextDither"))
            return IppPropId.TextDither;
        if (name.equals("AnchorText"))
            return IppPropId.AnchorText;
        if (name.equals("AnchorTextDefaultFont"))
            return IppPropId.AnchorTextDefaultFont;
        if (name.equals("AnchorTextFontName"))
            return IppPropId.AnchorTextFontName;
        if (name.equals("AnchorTextFontFile"))
            return IppPropId.AnchorTextFontFile;
        if (name.equals("AnchorTextFontMetricsFile"))
            return IppPropId.AnchorTextFontMetricsFile;
        if (name.equals("AnchorTextKerningTable"))
            return IppPropId.AnchorTextKerningTable;
        if (name.equals("AnchorTextIsBold"))
            return IppPropId.AnchorTextIsBold;
        if (name.equals("AnchorTextIsItalic"))
            return IppPropId.AnchorTextIsItalic;
        if (name.equals("AnchorRtfErrorId"))
            return IppPropId.AnchorRtfErrorId;
        if (name.equals("AnchorRtfError"))
            return IppPropId.AnchorRtfError;
        if (name.equals("AnchorRtfCharacterNumber"))
            return IppPropId.AnchorRtfCharacterNumber;
        if (name.equals("AnchorTextType"))
            return IppPropId.AnchorTextType;
        if (name.equals("AnchorTextPath"))
            return IppPropId.AnchorTextPath;
        if (name.equals("AnchorTextPathExclusion"))
            return IppPropId.AnchorTextPathExclusion;
        if (name.equals("AnchorTextFlowType"))
            return IppPropId.AnchorTextFlowType;
        if (name.equals("AnchorTextLayoutType"))
            return IppPropId.AnchorTextLayoutType;
        if (name.equals("ImageRendering"))
            return IppPropId.ImageRendering;
        if (name.equals("ImageRenderingSchema"))
            return IppPropId.ImageRenderingSchema;
        if (name.equals("VignetteName"))
            return IppPropId.VignetteName;
        if (name.equals("VignetteVersion"))
            return IppPropId.VignetteVersion;
        if (name.equals("VignetteDefaultObject"))
            return IppPropId.VignetteDefaultObject;
        if (name.equals("VignetteMD5"))
            return IppPropId.VignetteMD5;
        if (name.equals("VignetteMinScale"))
            return IppPropId.VignetteMinScale;
        if (name.equals("VignetteMaxScale"))
            return IppPropId.VignetteMaxScale;
        if (name.equals("VignetteResolutionMin"))
            return IppPropId.VignetteResolutionMin;
        if (name.equals("VignetteResolutionMax"))
            return IppPropId.VignetteResolutionMax;
        if (name.equals("VignetteResolutionAvg"))
            return IppPropId.VignetteResolutionAvg;
        if (name.equals("VignettePreviousObject"))
            return IppPropId.VignettePreviousObject;
        if (name.equals("VignetteObject"))
            return IppPropId.VignetteObject;
        if (name.equals("VignetteObjectX"))
            return IppPropId.VignetteObjectX;
        if (name.equals("VignetteObjectY"))
            return IppPropId.VignetteObjectY;
        if (name.equals("VignetteObjectLevel"))
            return IppPropId.VignetteObjectLevel;
        if (name.equals("VignetteViewObject"))
            return IppPropId.VignetteViewObject;
        if (name.equals("VignetteViewObjectIdent"))
            return IppPropId.VignetteViewObjectIdent;
        if (name.equals("VignetteViewObjectZorder"))
            return IppPropId.VignetteViewObjectZorder;
        if (name.equals("VignetteViewObjectAttributes"))
            return IppPropId.VignetteViewObjectAttributes;
        if (name.equals("VignetteViewNumObjects"))
            return IppPropId.VignetteViewNumObjects;
        if (name.equals("VignetteViewNumOverlapping"))
            return IppPropId.VignetteViewNumOverlapping;
        if (name.equals("VignetteViewNumRenderable"))
            return IppPropId.VignetteViewNumRenderable;
        if (name.equals("VignetteViewNumTexturable"))
            return IppPropId.VignetteViewNumTexturable;
        if (name.equals("VignetteViewNumVisible"))
            return IppPropId.VignetteViewNumVisible;
        if (name.equals("VignetteViewObjectMaskX"))
            return IppPropId.VignetteViewObjectMaskX;
        if (name.equals("VignetteViewObjectMaskY"))
            return IppPropId.VignetteViewObjectMaskY;
        if (name.equals("VignetteViewObjectMaskWidth"))
            return IppPropId.VignetteViewObjectMaskWidth;
        if (name.equals("VignetteViewObjectMaskHeight"))
            return IppPropId.VignetteViewObjectMaskHeight;
        if (name.equals("VignetteViewObjectResolution"))
            return IppPropId.VignetteViewObjectResolution;
        if (name.equals("MaterialAlign"))
            return IppPropId.MaterialAlign;
        if (name.equals("MaterialBgc"))
            return IppPropId.MaterialBgc;
        if (name.equals("MaterialColor"))
            return IppPropId.MaterialColor;
        if (name.equals("MaterialGloss"))
            return IppPropId.MaterialGloss;
        if (name.equals("MaterialType"))
            return IppPropId.MaterialType;
        if (name.equals("MaterialOpacity"))
            return IppPropId.MaterialOpacity;
        if (name.equals("MaterialQuality"))
            return IppPropId.MaterialQuality;
        if (name.equals("MaterialRoughness"))
            return IppPropId.MaterialRoughness;
        if (name.equals("MaterialSharpen"))
            return IppPropId.MaterialSharpen;
        if (name.equals("MaterialIllum"))
            return IppPropId.MaterialIllum;
        if (name.equals("MaterialRenderConfig"))
            return IppPropId.MaterialRenderConfig;
        if (name.equals("MaterialId"))
            return IppPropId.MaterialId;
        if (name.equals("MaterialMatch"))
            return IppPropId.MaterialMatch;
        if (name.equals("MaterialResolution"))
            return IppPropId.MaterialResolution;
        if (name.equals("MaterialRotate"))
            return IppPropId.MaterialRotate;
        if (name.equals("MaterialXOrigin"))
            return IppPropId.MaterialXOrigin;
        if (name.equals("MaterialYOrigin"))
            return IppPropId.MaterialYOrigin;
        if (name.equals("MaterialXPos"))
            return IppPropId.MaterialXPos;
        if (name.equals("MaterialYPos"))
            return IppPropId.MaterialYPos;
        if (name.equals("MaterialMinResolution"))
            return IppPropId.MaterialMinResolution;
        if (name.equals("MaterialXOriginNorm"))
            return IppPropId.MaterialXOriginNorm;
        if (name.equals("MaterialYOriginNorm"))
            return IppPropId.MaterialYOriginNorm;
        if (name.equals("MaterialXPosAbs"))
            return IppPropId.MaterialXPosAbs;
        if (name.equals("MaterialYPosAbs"))
            return IppPropId.MaterialYPosAbs;
        if (name.equals("MaterialObjectXDim"))
            return IppPropId.MaterialObjectXDim;
        if (name.equals("MaterialObjectYDim"))
            return IppPropId.MaterialObjectYDim;
        if (name.equals("MaterialObjectThickness"))
            return IppPropId.MaterialObjectThickness;
        if (name.equals("MaterialObjectMaxThickness"))
            return IppPropId.MaterialObjectMaxThickness;
        if (name.equals("MaterialObjectMaxArea"))
            return IppPropId.MaterialObjectMaxArea;
        if (name.equals("MaterialStyleFilename"))
            return IppPropId.MaterialStyleFilename;
        if (name.equals("MaterialRenderGlass"))
            return IppPropId.MaterialRenderGlass;
        if (name.equals("MaterialGroutWidth"))
            return IppPropId.MaterialGroutWidth;
        if (name.equals("MaterialNewGroutWidth"))
            return IppPropId.MaterialNewGroutWidth;
        if (name.equals("MaterialNewGroutColor"))
            return IppPropId.MaterialNewGroutColor;
        if (name.equals("VignetteDefaultVisibility"))
            return IppPropId.VignetteDefaultVisibility;
        if (name.equals("VignetteObjFail"))
            return IppPropId.VignetteObjFail;
        if (name.equals("VignetteSelFail"))
            return IppPropId.VignetteSelFail;
        if (name.equals("VignetteRenderScene"))
            return IppPropId.VignetteRenderScene;
        if (name.equals("VignetteNumOverlapping"))
            return IppPropId.VignetteNumOverlapping;
        if (name.equals("VignetteMaxOverlapping"))
            return IppPropId.VignetteMaxOverlapping;
        if (name.equals("VignetteType"))
            return IppPropId.VignetteType;
        if (name.equals("MaterialEmbedName"))
            return IppPropId.MaterialEmbedName;
        if (name.equals("MaterialEmbedIdx"))
            return IppPropId.MaterialEmbedIdx;
        if (name.equals("MaterialEmbedVignette"))
            return IppPropId.MaterialEmbedVignette;
        if (name.equals("MaterialForceTemplate"))
            return IppPropId.MaterialForceTemplate;
        if (name.equals("VignetteViewDecalXPos"))
            return IppPropId.VignetteViewDecalXPos;
        if (name.equals("VignetteViewDecalYPos"))
            return IppPropId.VignetteViewDecalYPos;
        if (name.equals("VignetteViewDecalXPosAbs"))
            return IppPropId.VignetteViewDecalXPosAbs;
        if (name.equals("VignetteViewDecalYPosAbs"))
            return IppPropId.VignetteViewDecalYPosAbs;
        if (name.equals("VignetteViewDecalUAngle"))
            return IppPropId.VignetteViewDecalUAngle;
        if (name.equals("VignetteViewDecalVAngle"))
            return IppPropId.VignetteViewDecalVAngle;
        if (name.equals("VignetteViewDecalUScale"))
            return IppPropId.VignetteViewDecalUScale;
        if (name.equals("VignetteViewDecalVScale"))
            return IppPropId.VignetteViewDecalVScale;
        if (name.equals("RenderViewCamera"))
            return IppPropId.RenderViewCamera;
        if (name.equals("RenderViewScale"))
            return IppPropId.RenderViewScale;
        if (name.equals("RenderViewWidth"))
            return IppPropId.RenderViewWidth;
        if (name.equals("RenderViewHeight"))
            return IppPropId.RenderViewHeight;
        if (name.equals("RenderViewMask"))
            return IppPropId.RenderViewMask;
        if (name.equals("RenderViewObject"))
            return IppPropId.RenderViewObject;
        if (name.equals("TextureEncoding"))
            return IppPropId.TextureEncoding;
        if (name.equals("TextureResolution"))
            return IppPropId.TextureResolution;
        // This is the last name tested, so a lookup for it runs through all 288 comparisons.
        if (name.equals("TextureGroutWidth"))
            return IppPropId.TextureGroutWidth;
        // Reached only when no name matched. Ipp.Assert gets false and a fixed message that does
        // not include the name that failed.
        Ipp.Assert(false, "IppPropId enum");
        // If the assertion returns, -1 comes back. It is below minValueStatic's 0 and is no
        // constant's value, so stringStatic(-1) gives the unknown text.
        return -1;
    }

    /**
     * The lower bound is None at 0, not the first property value of 65792, so any range built from
     * minValueStatic to maxValueStatic includes 0.
     */
    public static int minValueStatic()
    {
        return IppPropId.None;
    }

    /**
     * The upper bound is TextureGroutWidth, 5243106, written by hand. It stays correct only while
     * that constant remains the largest.
     */
    public static int maxValueStatic()
    {
        return IppPropId.TextureGroutWidth;
    }

    /**
     * Returns an array of strings for the enum values
     *
     * @return an array of strings for the enum values
     */
    public static String[] stringsStatic()
    {
        // Returns the shared array itself, not a copy. A caller that writes into the result
        // changes what every later caller of stringsStatic or strings sees, so callers must treat
        // it as read-only.
        return strings_;
    }

    /**
     * Names are listed in declaration order, and a position is not a value: strings_[0] is "None"
     * and strings_[1] is "XDim", but XDim is 65792. An index into this array must not be passed to
     * stringStatic or used as an identifier. The array is filled once when the class is
     * initialised.
     */
    private static String strings_[] =
            {"None", "XDim", "YDim", "XDpi", "YDpi", "ColorModel", "PixelType", "ImageFormat", "ImageLayout",
                    "ImageEncoding", "JpegQuality", "DoAlpha", "HasAlpha", "ServerScaling", "ImageHasSecondary",
                    "PixelDepth", "MaxScale", "MinScale", "JpegIncludeTable", "XPos", "YPos", "ImagePixelType",
                    "ImageInputProfile", "JpegDownsampleChrominance", "RequestAlphaOnly", "EmbedIccProfile",
                    "WatermarkImage", "NumberColormapEntries", "ColormapEntries", "ColormapType", "DitherType",
                    "ColorProfileMismatchAction", "HasEmbeddedColorProfile", "EmbedPhotoshopPaths",
                    "ColorProfileDescription", "SvgDocument", "ColorProfileSignature", "AllowDomains",
                    "EmbedXmpData", "ColorProfileFileName", "HasEmbeddedPhotoshopPaths", "HasEmbeddedXmpData",
                    "XmpData", "DoColormap", "ProgressiveJpegScanType", "RequestingUrl", "WebPQuality",
                    "JpegMaximumBytes", "UserName", "LoginName", "Privilege", "Name", "Description", "Notes",
                    "Caption", "Title", "Created", "Entered", "Modified", "FileName", "FolderName", "FilePath",
                    "FileSize", "ServerOwned", "OriginalFileName", "Application", "Author", "Revision", "EntryId",
                    "VersionMajor", "VersionMinor", "ClientType", "LowVersionMinor", "HighVersionMinor",
                    "LowVersionMajor", "HighVersionMajor", "TransactionId", "LineNumber", "SourceFileName", "FileId",
                    "TileXDim", "TileYDim", "MaxPipeBytes", "Gamma", "TilePadding", "ViewClipPath", "ViewBackground",
                    "ViewPriority", "TileAddrReduce", "TotalViews", "MaxViews", "ViewId", "StateId", "ViewPixelType",
                    "ViewProfile", "ViewBackgroundPixel", "XScale", "YScale", "ViewProfileUri", "WatermarkCreatorId",
                    "WatermarkCreatorPin", "WatermarkDistributorId", "WatermarkDistributorPin", "WatermarkImageId",
                    "WatermarkTransactionId", "WatermarkCopyright1", "WatermarkCopyright2", "WatermarkAdult",
                    "WatermarkRestricted", "WatermarkCopyProtected", "WatermarkDurability",
                    "WatermarkSourceResolution", "WatermarkTargetResolution", "WatermarkType", "WatermarkChroma",
                    "ImageSavePriority", "InfoFilePath", "InfoFileData", "ConfigTempDirectory", "ConfigSaveDirectory",
                    "ConfigCacheServerUrl", "ConfigLog", "ConfigTcpPort", "ConfigSVGTcpPort", "ConfigHostName",
                    "ConfigAcceptExOutstanding", "ConfigAffinityMask", "ConfigClientInitTimeout",
                    "ConfigViewIdleTimeout", "ConfigSaveAutoReleaseTimeout", "ConfigTextFaceCacheSize",
                    "ConfigResampleKernelCacheSize", "ConfigImageCacheSize", "ConfigLookupFonts",
                    "ConfigUseSplinesForBicubicResampler", "ConfigUseHighQualityAutoDownSampler", "ConfigMaxNonDsfSize",
                    "ConfigMaxMessageSize", "ConfigPhysicalMemory", "ConfigWorkerThreads",
                    "ConfigIrMaxNonPyrVignetteSize", "ConfigIrMaxDefaultVisibleObjects", "ConfigIrMaxTextureSizeFactor",
                    "ConfigTraceClient", "ConfigTraceStatsInterval", "ConfigRootPath", "ConfigPerspectiveSize",
                    "KBytesActive", "KBytesPurgeable", "ServerOSName", "KBytesVirtual", "KBytesResident",
                    "KBytesLargestVirtualFreeBlock", "KBytesInactive", "TextColor", "TextBgColor", "TextHalign",
                    "TextValign", "TextAntialias",
                    "TextCustDir", "TextXDpi", "TextYDpi", "TextFitMode", "TextRgbOutputColorProfile",
                    "TextCmykOutputColorProfile",
                    "TextGrayOutputColorProfile", "TextAllowLineBreak", "TextAllowSyntheticFonts",
                    "TextAllowBreakOnNonSpace", "TextIgnoreLeadingAndTrailingParagraphs",
                    "TextApplyXInsetMargin", "TextApplyYInsetMargin", "TextAllowVerticalAlignment",
                    "TextAllowCopyFitting", "TextRgbInputColorProfile", "TextCmykInputColorProfile",
                    "TextGrayInputColorProfile", "TextRenderIntent", "TextBlackPointCompensation",
                    "TextDither", "AnchorText", "AnchorTextDefaultFont", "AnchorTextFontName", "AnchorTextFontFile",
                    "AnchorTextFontMetricsFile", "AnchorTextKerningTable", "AnchorTextIsBold", "AnchorTextIsItalic",
                    "AnchorRtfErrorId", "AnchorRtfError", "AnchorRtfCharacterNumber", "AnchorTextType",
                    "AnchorTextPath", "AnchorTextPathExclusion", "AnchorTextFlowType",
                    "AnchorTextLayoutType", "ImageRendering", "ImageRenderingSchema", "VignetteName",
                    "VignetteVersion", "VignetteDefaultObject", "VignetteMD5", "VignetteMinScale", "VignetteMaxScale",
                    "VignetteResolutionMin",
                    "VignetteResolutionMax", "VignetteResolutionAvg", "VignettePreviousObject", "VignetteObject",
                    "VignetteObjectX", "VignetteObjectY", "VignetteObjectLevel", "VignetteViewObject",
                    "VignetteViewObjectIdent", "VignetteViewObjectZorder", "VignetteViewObjectAttributes",
                    "VignetteViewNumObjects", "VignetteViewNumOverlapping", "VignetteViewNumRenderable",
                    "VignetteViewNumTexturable", "VignetteViewNumVisible", "VignetteViewObjectMaskX",
                    "VignetteViewObjectMaskY", "VignetteViewObjectMaskWidth", "VignetteViewObjectMaskHeight",
                    "VignetteViewObjectResolution", "MaterialAlign", "MaterialBgc", "MaterialColor",
                    "MaterialGloss", "MaterialType", "MaterialOpacity", "MaterialQuality", "MaterialRoughness",
                    "MaterialSharpen", "MaterialIllum", "MaterialRenderConfig", "MaterialId", "MaterialMatch",
                    "MaterialResolution", "MaterialRotate", "MaterialXOrigin", "MaterialYOrigin", "MaterialXPos",
                    "MaterialYPos", "MaterialMinResolution", "MaterialXOriginNorm", "MaterialYOriginNorm",
                    "MaterialXPosAbs", "MaterialYPosAbs", "MaterialObjectXDim", "MaterialObjectYDim",
                    "MaterialObjectThickness", "MaterialObjectMaxThickness", "MaterialObjectMaxArea",
                    "MaterialStyleFilename", "MaterialRenderGlass", "MaterialGroutWidth", "MaterialNewGroutWidth",
                    "MaterialNewGroutColor", "VignetteDefaultVisibility", "VignetteObjFail", "VignetteSelFail",
                    "VignetteRenderScene", "VignetteNumOverlapping", "VignetteMaxOverlapping",
                    "VignetteType", "MaterialEmbedName", "MaterialEmbedIdx", "MaterialEmbedVignette",
                    "MaterialForceTemplate", "VignetteViewDecalXPos", "VignetteViewDecalYPos", "VignetteViewDecalXPosAbs",
                    "VignetteViewDecalYPosAbs", "VignetteViewDecalUAngle", "VignetteViewDecalVAngle",
                    "VignetteViewDecalUScale", "VignetteViewDecalVScale", "RenderViewCamera", "RenderViewScale",
                    "RenderViewWidth", "RenderViewHeight", "RenderViewMask", "RenderViewObject", "TextureEncoding",
                    "TextureResolution", "TextureGroutWidth"};

    /**
     * Returns the minimum enum value
     *
     * @return the minimum enum value
     */
    @Override
    public int minValue()
    {
        // Forwards to minValueStatic, so a caller using the EnumOps interface gets the same lower
        // bound of 0.
        return minValueStatic();
    }

    /**
     * Returns the maximum enum value
     *
     * @return the maximum enum value
     */
    @Override
    public int maxValue()
    {
        // Forwards to maxValueStatic, so the interface reports 5243106 as the upper bound.
        return maxValueStatic();
    }

    /**
     * Returns the enum value for the passed string
     *
     * @param name the string for an enum value
     * @return the enum value for the passed string
     */
    @Override
    public int value(String name)
    {
        // Forwards to valueStatic, so the same exact-match rule, the null-name exception and the
        // -1 result after the assertion also apply through the interface.
        return valueStatic(name);
    }

    /**
     * Returns the enum string for the passed value
     *
     * @param value the enum value for a string
     * @return the enum string for the passed value
     */
    @Override
    public String string(int value)
    {
        // Forwards to stringStatic, so an unknown value gives the marker text through the
        // interface rather than an exception.
        return stringStatic(value);
    }

    /**
     * Returns an array of strings for the enum values
     *
     * @return an array of strings for the enum values
     */
    @Override
    public String[] strings()
    {
        // Returns the same shared array as stringsStatic, with the same read-only rule for
        // callers.
        return stringsStatic();
    }


    /*
    * @param writer Writer where value is to be dumped
    * @param label Text to be printed before the value
    * @param value the enum value to print
    */
    public static void Print(Writer writer, String label, int value)
            throws IOException
    {
        // Looks the name up first, so an unknown value still prints, using the marker text.
        final String enumString = IppPropId.stringStatic(value);
        // For example, Print(w, "prop: ", 65792) writes "prop: IppPropId.XDim" followed by a
        // newline. A null label prints as "null" through string concatenation. The writer is
        // neither flushed nor closed, and any IOException from write passes to the caller.
        writer.write(label + "IppPropId." + enumString + '\n');
    }

    /**
     * Dumps the state of an array to a Writer
     *
     * @param writer Writer where dumps are to be written
     * @param label  Text to be printed before the value
     * @param values the array to be dumped
     */
    public static void PrintArray(Writer writer, String label, int values[])
            throws IOException
    {
        // The header text is built once here, and the same variable is reused for each element's
        // label in the loop.
        String title = label + "IppPropId Array, length: ";

        // The header is written before the null check, so both branches finish the same line.
        writer.write(title);

        // A null array is reported as text instead of causing an exception: with label "x " the
        // line reads "x IppPropId Array, length: NULL!!!".
        if (values == null)
        {
            writer.write("NULL!!!\n");
        }
        else
        {
            // An empty array writes only "0" and a newline after the header, with no element
            // lines.
            writer.write(values.length + "\n");

            for (int i = 0; i < values.length; i++)
            {
                // For example, label "x " with values {0, 65792} writes the header "x IppPropId
                // Array, length: 2", then "x IppPropId[0]: IppPropId.None" and "x IppPropId[1]:
                // IppPropId.XDim", each on its own line.
                title = label + "IppPropId" + "[" + String.valueOf(i) + "]: ";
                // Each element goes through Print, so a value outside the set prints the marker
                // text and the loop carries on. An IOException stops the loop partway, and the
                // lines already written stay in the writer.
                Print(writer, title, values[i]);
            }
        }
    }
}
