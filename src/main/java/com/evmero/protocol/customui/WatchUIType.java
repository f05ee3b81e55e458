/*
 * Abstract description of a watch face screen for custom dials, plus the code that turns a user's
 * background image into the byte stream sent to the watch. Subclasses supply sizes, drawables and
 * supported element positions, and getInstance maps an EWatchUIType to one of them.
 * getSendInputStream first asks stored device settings whether this is a ZK device. If it is, the
 * big and small images go through ParTool.rawToPar, each is wrapped in a 4-byte length header, and
 * the two are merged. Otherwise getBigBitmap and getSmallBackgroundBitmap are built and passed
 * with the small sizes to UiStreamEncoder.encode.
 */
package com.evmero.protocol.customui;

import bitmaputil.BitmapBytesUtil;

import android.content.Context;
import android.graphics.Bitmap;

import com.bluetrum.abpartool.ParTool;
import com.evmero.protocol.model.enums.EWatchUIElementPosition;
import com.evmero.protocol.model.enums.EWatchUIElementType;
import com.evmero.protocol.model.enums.EWatchUIType;
import com.evmero.protocol.shareprence.VpSpGetUtil;
import com.evmero.protocol.util.BinFileSaver;
import com.evmero.protocol.util.HexUtil;
import com.evmero.protocol.util.ImageHelper;
import com.evmero.protocol.util.UiStreamEncoder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

public abstract class WatchUIType {
    public abstract EWatchUIType getUIType();//得到对应的uitype

    public abstract Bitmap getBigBitmap(Context context, Bitmap srcBitmap);//生成最终的大背景图

    public abstract Bitmap getSmallBitmap(Bitmap bigBitmap);//生成最终的小图标

    public abstract Bitmap getSmallBackgroundBitmap(Context context); //得到小图标的背景图

    public abstract int getBigBitmapWidth();//大背景图的宽度

    public abstract int getBigBitmapHeight();//大背景图的高度

    public abstract int getSmallBitmapWidth();//小图标背景图的宽度

    public abstract int getSmallBitmapHeight();//小图标背景图的高度

    public abstract int getSmallBitmapContentWidth();//小图标内容的宽度

    public abstract int getSmallBitmapContentHeight();//小图标内容的高度

    public abstract int getSmallBroad();//小图标的拉伸宽度

    public int getSmallBitmapRadius() {//小图标的圆角半径
        return 0;
    }


    public abstract int getDefaultImg();//得到默认背景的图标

    /**
     * Returns a boxed Boolean. The default is false, and both round types shown override it to
     * true.
     */
    public Boolean isRoundScreen() {//是否圆形屏幕
        return Boolean.FALSE;
    }

    public abstract int getElementImg(EWatchUIElementType elementTypeKcal, EWatchUIElementPosition element);//根据类型，获取对应的数据图标

    public abstract List<EWatchUIElementPosition> getSupportPosition();//支持的 位置 情况

    /**
     * Matches by getValue() rather than by reference, scanning the list that getSupportPosition
     * builds on every call. An empty list returns false without reading position; otherwise a null
     * position throws NullPointerException at the first comparison.
     */
    public boolean isSupportPosition(EWatchUIElementPosition position) {
        List<EWatchUIElementPosition> list = getSupportPosition();
        for (EWatchUIElementPosition pos : list) {
            if (pos.getValue() == position.getValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Convenience overload that encodes with isUseJpg set to false.
     */
    public InputStream getSendInputStream(Context context, Bitmap srcBitmap) {
        return getSendInputStream(context, srcBitmap, false);
    }


    public InputStream getSendInputStream(Context context, Bitmap srcBitmap, boolean isUseJpg) {

        // The ZK check comes first and returns early. On that path getBigBitmap is not called,
        // srcBitmap keeps its own size, and isUseJpg is not passed on.
        if (VpSpGetUtil.getVpSpVariInstance(context).isZKDevice()) {
            return getZKInputStreamByte(context, srcBitmap, this);
        }

        // Height is read before width here, but encode takes width first, so keep the argument
        // order below when editing.
        int smallScreenHeight = getSmallBitmapHeight();// screen
        int smallScreenwidth = getSmallBitmapWidth();// screen

        int smallPadw = getSmallBitmapContentWidth();// content
        int smallPadh = getSmallBitmapContentHeight();// content
        int smallBroad = getSmallBroad();
        // For the round types shown, this scales srcBitmap to getBigBitmapWidth ×
        // getBigBitmapHeight and lays the cover drawable over it before encoding.
        Bitmap bigBitmap = getBigBitmap(context, srcBitmap);
        Bitmap smallbackground = getSmallBackgroundBitmap(context);
        // The small values go in as screen width, screen height, content width, content height,
        // then getSmallBroad; for example, the round 240 type sends 144, 144, 128, 128, 8.
        return UiStreamEncoder.encode(bigBitmap,
                smallbackground,
                smallScreenwidth,
                smallScreenHeight,
                smallPadw,
                smallPadh,
                smallBroad, isUseJpg);
    }


    /**
     * Same as the three-argument overload, except that the ZK path uses the caller's smallBmp as
     * the small image instead of composing one from srcBitmap.
     */
    public InputStream getSendInputStream(Context context, Bitmap srcBitmap, Bitmap smallBmp, boolean isUseJpg) {

        if (VpSpGetUtil.getVpSpVariInstance(context).isZKDevice()) {
            return getZKInputStreamByte(context, srcBitmap, smallBmp, this);
        }

        int smallScreenHeight = getSmallBitmapHeight();// screen
        int smallScreenwidth = getSmallBitmapWidth();// screen

        int smallPadw = getSmallBitmapContentWidth();// content
        int smallPadh = getSmallBitmapContentHeight();// content
        int smallBroad = getSmallBroad();
        Bitmap bigBitmap = getBigBitmap(context, srcBitmap);
        Bitmap smallbackground = getSmallBackgroundBitmap(context);
        return UiStreamEncoder.encode(bigBitmap,
                smallbackground,
                smallScreenwidth,
                smallScreenHeight,
                smallPadw,
                smallPadh,
                smallBroad, isUseJpg);
    }


    /**
     * Each call returns a new instance. Enum values without a case fall to default and get the
     * round 240×240 type. A null uiType throws NullPointerException from the switch.
     */
    public static WatchUIType getInstance(EWatchUIType uiType) {
        switch (uiType) {
            case ROUND_240_240:
                return new Round240240WatchUIType();
            case ROUND_360_360:
                return new Round360360WatchUIType();
            case RECT_240_240:
                return new Rect240240WatchUIType();
            case RECT_240_280:
                return new Rect240280WatchUIType();
            case RECT_240_280_QFN:
                return new Rect240280QFNWatchUIType();
            case ROUND_240_240_QFN:
                return new Round240240QFNWatchUIType();
            case RECT_240_295:
                return new Rect240295WatchUIType();
            case RECT_240_295_QFN:
                return new Rect240295QFNWatchUIType();
            case ROUND_360_360_QFN:
                return new Round360360QFNWatchUIType();
            case RECT_240_280_BLACK_QFN:
                return new Rect240280QFNBlackWatchUIType();
            case RECT_80_160:
                return new Rect80160QFNWatchUIType();

            case RECT_135_240_QFN:
                return new Rect135240WatchUIType();
            case RECT_172_320_QFN:
                return new Rect172320WatchUIType();
            case RECT_167_240_QFN:
                return new Rect167240WatchUIType();

            case RECT_240_284_QFN:
                return new Rect240284QFNWatchUIType();
            case RECT_240_286_QFN:
                return new Rect240286QFNWatchUIType();
            case RECT_320_380_QFN:
                return new Rect320380QFNWatchUIType();
            case RECT_200_320_QFN:
                return new Rect200320WatchUIType();


            case ROUND_JL_360_360:
                return new JLRound360WatchUIType();
            case RECT_JL_240_280:
                return new JLRect240280WatchUIType();
            case RECT_JL_240_284:
                return new JLRect240284WatchUIType();
            case RECT_JL_240_286:
                return new JLRect240286WatchUIType();
            case RECT_JL_368_448:
                return new JLRect368448WatchUIType();

            case ROUND_JL_466_466:
                return new JLRound466WatchUIType();

            case ROUND_JL_412_412:
                return new JLRound412WatchUIType();

            case RECT_JL_320_380:
                return new JLRect320380WatchUIType();
            case RECT_JL_240_296:
                return new JLRect240296WatchUIType();
            case RECT_JL_320_386:
                return new JLRect320386WatchUIType();
            case RECT_JL_410_502:
                return new JLRect410502WatchUIType();
            case RECT_JL_240_292:
                return new JLRect240292WatchUIType();

            case ROUND_JL_240_240:
                return new JLRound240WatchUIType();

            case RECT_JL_200_320:
                return new JLRect200320WatchUIType();

            case RECT_JL_172_320:
                return new JLRect172320WatchUIType();

            case ROUND_JL_390_390:
                return new JLRound390WatchUIType();

            case RECT_JL_390_450:
                return new JLRect390450WatchUIType();

            case ROUND_JL_416_416:
                return new JLRound416WatchUIType();


            case RECT_JL_240_296_APPLE:
                return new JLRect240296AppleWatchUIType();
            case ROUND_JL_320_320:
                return new JLRound320WatchUIType();
            case RECT_JL_240_280_APPLE:
                return new JLRect240280AppleWatchUIType();
            case RECT_JL_240_284_APPLE:
                return new JLRect240284AppleWatchUIType();
            case RECT_JL_240_286_APPLE:
                return new JLRect240286AppleWatchUIType();

            case RECT_JL_368_448_APPLE:
                return new JLRect368448AppleWatchUIType();
            case RECT_JL_320_380_APPLE:
                return new JLRec320380AppleWatchUIType();
            case RECT_JL_320_386_APPLE:
                return new JLRec320386AppleWatchUIType();
            case RECT_JL_410_502_APPLE:
                return new JLRec410502AppleWatchUIType();
            case RECT_JL_240_292_APPLE:
                return new JLRect240292AppleWatchUIType();
            case ROUND_JL_240_240_APPLE:
                return new JLRound240AppleWatchUIType();

            case ROUND_JL_360_360_APPLE:
                return new JLRound360AppleWatchUIType();

            case ROUND_JL_412_412_APPLE:
                return new JLRound412AppleWatchUIType();

            case ROUND_JL_466_466_APPLE:
                return new JLRound466AppleWatchUIType();

            case ROUND_JL_466_466_EARTH:
                return new JLRound466EarthWatchUIType();
            case RECT_JL_410_502_EARTH:
                return new JLRect410502EarthWatchUIType();

            case RECT_JL_410_502_AURORA:
                return new JLRect410502AuroraWatchUIType();

            case ROUND_JL_480_480:
                return new JLRound480WatchUIType();

            case RECT_JL_240_240:
                return new JLRect240240WatchUIType();

            case RECT_JL_228_460:
                return new JLRect228460WatchUIType();

            case RECT_JL_320_360:
                return new JLRect320360WatchUIType();

            case ROUND_JL_360_360_QHYF:
                return new JLRound360QhyfWatchUIType();
            case RECT_JL_410_502_TYPE1:
                return new JLRect410502Type1WatchUIType();
            case RECT_JL_360_360:
                return new JLRect360360WatchUIType();
            case ROUND_JL_480_480_EARTH:
                return new JLRound480EarthWatchUIType();

            case RECT_JL_360_360_LANDSCAPE:
                return new JLRect360360LandscapeWatchUIType();
            case RECT_JL_320_386_EARTH:
                return new JLRect320386EarthWatchUIType();
            case RECT_JL_320_386_CANTON_TOWER:
                return new JLRect320386CantonTowerUIType();

            case ZK_ROUND_466:
                return new ZKRound466WatchUIType();
            case ZK_ROUND_360:
                return new ZKRound360WatchUIType();
            case ZK_RECT_240_296:
                return new ZKRect240296WatchUIType();
            case ZK_RECT_240_280:
                return new ZKRect240280WatchUIType();
            case ZK_RECT_240_284:
                return new ZKRect240284WatchUIType();
            case ZK_RECT_200_320:
                return new ZKRect200320WatchUIType();
            case ZK_RECT_240_296_YIHUI:
                return new ZKRect240296YiHuiWatchUIType();
            case ZK_RECT_368_448:
                return new ZKRect368448WatchUIType();
            case ZK_RECT_240_284_XMD:
                return new ZKRect240284XmdWatchUIType();
            case ZK_RECT_172_320:
                return new ZKRect172320WatchUIType();
            case ZK_RECT_320_386:
                return new ZKRect320386WatchUIType();

            case ZK_ROUND_466_P569X:
                return new ZKRound466P569XWatchUIType();
            case ZK_ROUND_360_P569X:
                return new ZKRound360P569XWatchUIType();
            case ZK_RECT_240_296_P569X:
                return new ZKRect240296P569XWatchUIType();
            case ZK_RECT_240_280_P569X:
                return new ZKRect240280P569XWatchUIType();
            case ZK_RECT_240_284_P569X:
                return new ZKRect240284P569XWatchUIType();
            case ZK_RECT_200_320_P569X:
                return new ZKRect200320P569XWatchUIType();
            case ZK_RECT_368_448_P569X:
                return new ZKRect368448P569XWatchUIType();
            case ZK_RECT_172_320_P569X:
                return new ZKRect172320P569XWatchUIType();
            case ZK_RECT_320_386_P569X:
                return new ZKRect320386P569XWatchUIType();
            case ZK_RECT_410_502:
                return new ZKRect410502WatchUIType();
            case ZK_RECT_410_502_P569X:
                return new ZKRect410502P569XWatchUIType();
            case ZK_RECT_390_450:
                return new ZKRect390450WatchUIType();
            case ZK_RECT_390_450_P569X:
                return new ZKRect390450P569XWatchUIType();
            case ZK_RECT_360_360:
                return new ZKRect360360WatchUIType();
            case ZK_RECT_360_360_P569X:
                return new ZKRect360360P569XWatchUIType();
            case ZK_ROUND_360_360_EARTH_P569X:
                return new ZKRound360EarthP569XWatchUIType();
            case ZK_RECT_320_38X_EARTH_P569X:
                return new ZKRect32038XEarthP569XWatchUIType();
            case ZK_ROUND_466_466_EARTH_P569X:
                return new ZKRound466EarthP569XWatchUIType();
            case ZK_RECT_410_502_EARTH_P569X:
                return new ZKRect410502EarthP569XWatchUIType();
            case ZK_ROUND_240:
                return new ZKRound240WatchUIType();
            default:
                return new Round240240WatchUIType();
        }


    }

    /**
     * Corner radius read by both ZK paths. A value of 0 skips rounding, so the source bitmap is
     * encoded as it is.
     */
    public int getBigBitmapRoundedCorner() {
        return 0;
    }


    /**
     * ZK path when only the background is supplied. The big image is rounded only if
     * getBigBitmapRoundedCorner is non-zero, then turned into raw bytes and converted by
     * ParTool.rawToPar at its own width and height.
     */
    public InputStream getZKInputStreamByte(Context context, Bitmap bmpSrc, WatchUIType uiType) {

        // The small image is composed from bmpSrc before any corner rounding, so it never carries
        // the rounded corners applied below.
        Bitmap smallSource = ImageHelper.composeSmallBitmap(context, uiType, bmpSrc);
        Bitmap roundedCornerBitmap = bmpSrc;
        if (uiType.getBigBitmapRoundedCorner() != 0) {
            roundedCornerBitmap = ImageHelper.roundCorners(bmpSrc, uiType.getBigBitmapRoundedCorner());
        }

        byte[] bigRaw = BitmapBytesUtil.toBytes(roundedCornerBitmap);
        // Read from stored device settings on every call. The same flag goes into two argument
        // positions of both the big and the small conversion.
        boolean isZK569X = VpSpGetUtil.getVpSpVariInstance(context).isZK569XDevice();
        byte[] bigPar = ParTool.rawToPar(
                bigRaw,
                roundedCornerBitmap.getWidth(),
                roundedCornerBitmap.getHeight(),
                isZK569X,
                false,
                isZK569X);
        // Writes a copy of the bytes to a file through BinFileSaver as a side effect; the stream
        // returned below does not use it.
        BinFileSaver.save(context, bigRaw, "bigPar.bin");

        byte[] smallRaw = BitmapBytesUtil.toBytes(smallSource);
        byte[] smallPar = ParTool.rawToPar(smallRaw,
                smallSource.getWidth(),
                smallSource.getHeight(),
                isZK569X,
                false,
                isZK569X);
        BinFileSaver.save(context, smallPar, "smallPar.bin");

        // each block is prefixed with its 4-byte total length
        int bigParLen = bigPar.length + 4;
        // Worked example: a 10,000-byte bigPar gives bigParLen 10,004, and 10,004 is also the
        // header value, so the header counts its own four bytes.
        int smallParLen = smallPar.length + 4;

        // Only the first four bytes of each header are copied below, so HexUtil.intToBytes must
        // return at least four. The byte order is whatever it produces.
        byte[] bigHeader = HexUtil.intToBytes(bigParLen);
        byte[] smallHeader = HexUtil.intToBytes(smallParLen);
        // Each array is sized exactly: the header fills offsets 0–3 and the payload runs from
        // offset 4 to the end.
        byte[] bigBlock = new byte[bigParLen];
        byte[] smallBlock = new byte[smallParLen];

        System.arraycopy(bigHeader, 0, bigBlock, 0, 4);
        System.arraycopy(bigPar, 0, bigBlock, 4, bigPar.length);
        System.arraycopy(smallHeader, 0, smallBlock, 0, 4);
        System.arraycopy(smallPar, 0, smallBlock, 4, smallPar.length);

        // The big block goes first and the small block second; swapping them changes the stream
        // layout.
        byte[] merged = UiStreamEncoder.merge(bigBlock, smallBlock);
        // The whole result is held in memory, and the returned stream just reads that array.
        return new ByteArrayInputStream(merged);
    }


    /**
     * ZK variant with a caller-supplied small bitmap, which is converted as given, with no
     * composing, scaling or rounding here.
     */
    public InputStream getZKInputStreamByte(Context context, Bitmap src, Bitmap smallBmp, WatchUIType uiType) {
        byte[] bigRaw;
        if (uiType.getBigBitmapRoundedCorner() != 0) {
            // src is reassigned to the rounded copy, so the width and height passed to rawToPar
            // below are those of the rounded bitmap.
            src = ImageHelper.roundCorners(src, uiType.getBigBitmapRoundedCorner());
        }

        bigRaw = BitmapBytesUtil.toBytes(src);
        // Same settings flag as in the other overload, passed in the same two argument positions
        // for both images.
        boolean isZK569X = VpSpGetUtil.getVpSpVariInstance(context).isZK569XDevice();
        byte[] bigPar = ParTool.rawToPar(bigRaw,
                src.getWidth(),
                src.getHeight(),
                isZK569X,
                false,
                isZK569X);
        BinFileSaver.save(context, bigRaw, "bigPar.bin");


        byte[] smallRaw = BitmapBytesUtil.toBytes(smallBmp);
        byte[] smallPar = ParTool.rawToPar(smallRaw,
                smallBmp.getWidth(),
                smallBmp.getHeight(),
                isZK569X,
                false,
                isZK569X);
        BinFileSaver.save(context, smallPar, "smallPar.bin");

        // each block is prefixed with its 4-byte total length
        int bigParLen = bigPar.length + 4;
        // Same framing as the other ZK overload: payload length plus four. For example, a
        // 2,500-byte smallPar gives a 2,504-byte block headed by the value 2,504.
        int smallParLen = smallPar.length + 4;

        byte[] bigHeader = HexUtil.intToBytes(bigParLen);
        byte[] smallHeader = HexUtil.intToBytes(smallParLen);
        byte[] bigBlock = new byte[bigParLen];
        byte[] smallBlock = new byte[smallParLen];

        System.arraycopy(bigHeader, 0, bigBlock, 0, 4);
        System.arraycopy(bigPar, 0, bigBlock, 4, bigPar.length);
        System.arraycopy(smallHeader, 0, smallBlock, 0, 4);
        System.arraycopy(smallPar, 0, smallBlock, 4, smallPar.length);

        // Merged in big-then-small order, the same as the other overload, so both produce the same
        // layout.
        byte[] merged = UiStreamEncoder.merge(bigBlock, smallBlock);
        return new ByteArrayInputStream(merged);
    }


}
