/*
 * Sends a file such as a watch face, AGPS data or an image to a BLE device through
 * VPOperateManager, and reports progress and the result to an IUiUpdateListener. The expected call
 * order is: init first, then the get...Info call for the target type, which caches a per-type
 * descriptor and receive address. After that, startSetUiStream reads the bytes, pads them to a
 * 4-byte multiple except for A_GPS, computes a CRC, checks the battery and asks the device to
 * enter update mode. From then on, notifications from the device drive the rest through
 * notifyResponse: cache clearing, block-by-block sending, the CRC check and the final result.
 * Every step shares the singleton's mutable fields, and the same notification channel also
 * forwards 0xD0 AI recording packets to a separate listener.
 */
package com.evmero.protocol.util;

import bitmaputil.BitmapBytesUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bluetrum.abpartool.ParTool;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.utils.BluetoothLog;
import com.evmero.protocol.VPOperateManager;
import com.evmero.protocol.customui.WatchUIType;
import com.evmero.protocol.listener.base.IBleWriteResponse;
import com.evmero.protocol.listener.data.IAiRecordListener;
import com.evmero.protocol.listener.data.IBatteryDataListener;
import com.evmero.protocol.listener.data.IMtuChangeListener;
import com.evmero.protocol.listener.data.IUIBaseInfoFormAGPSListener;
import com.evmero.protocol.listener.data.IUIBaseInfoFormCustomListener;
import com.evmero.protocol.listener.data.IUIBaseInfoFormG15ImgListener;
import com.evmero.protocol.listener.data.IUIBaseInfoFormImagePushListener;
import com.evmero.protocol.listener.data.IUIBaseInfoFormServerListener;
import com.evmero.protocol.listener.data.IUIBaseInfoListener;
import com.evmero.protocol.listener.data.IUIOprateListener;
import com.evmero.protocol.listener.data.IUiUpdateListener;
import com.evmero.protocol.model.datas.BatteryData;
import com.evmero.protocol.model.datas.UICustomSetData;
import com.evmero.protocol.model.datas.UIDataAGPS;
import com.evmero.protocol.model.datas.UIDataCustom;
import com.evmero.protocol.model.datas.UIDataG15Img;
import com.evmero.protocol.model.datas.UIDataImagePush;
import com.evmero.protocol.model.datas.UIDataServer;
import com.evmero.protocol.model.datas.UiData;
import com.evmero.protocol.model.enums.EUIFromType;
import com.evmero.protocol.model.enums.EUiUpdateError;
import com.evmero.protocol.shareprence.VpSpGetUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * A single instance holds the state of one transfer at a time, so two transfers started together
 * would overwrite each other's fileBytes, blockIndex and fileCrc.
 */
public class UiUpdateUtil {


    /**
     * Set only by the first init call, as the application context. Every VPOperateManager and
     * VpSpGetUtil call here passes it, so init must run before any other method.
     */
    private Context context;
    private static volatile UiUpdateUtil instance;
    private String TAG = UiUpdateUtil.class.getSimpleName();

    private UiUpdateUtil() {
    }

    /**
     * The method itself is synchronized, so whichever thread calls first creates the instance and
     * every later caller gets the same object.
     */
    public static synchronized UiUpdateUtil getInstance() {
        if (instance == null) {
            synchronized (UiUpdateUtil.class) {
                if (instance == null) {
                    instance = new UiUpdateUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Filled only by getCustomWatchUiInfo. While it is null, startSetUiStream with CUSTOM stops
     * with NEED_READ_BASE_INFO.
     */
    private UIDataCustom customData;

    /***
     * 开始鼓包自定义界面更新
     */
    private void enterCustomUpdateMode() {
        customData.toString();


        // Uses the makeDeviceIntoUpdateModeAGPS overload that takes no CRC. A reply status of 1
        // starts the transfer with isEnterdial true; any other status ends with
        // INTO_UPDATE_MODE_FAIL.
        VPOperateManager.getMangerInstance(context).makeDeviceIntoUpdateModeAGPS(writeResponse, customData, new IUIOprateListener() {


            @Override
            public void onUIOprateCallckback(UiData uiData) {
                int status = uiData.getStatus();
                if (status == 1) {
                    startUiUpdate(true);
                } else {
                    listener.onUiUpdateFail(EUiUpdateError.INTO_UPDATE_MODE_FAIL);
                }
            }
        });
    }


    /**
     * Filled only by getAGPSWacthUiInfo; its CRC and time stamp are consulted by startSetUiStream
     * for A_GPS.
     */
    private UIDataAGPS agpsData;


    private void enterAgpsUpdateMode(int crc) {
        agpsData.toString();
        // Passes the CRC of the file just read. This is the only entry path that starts the update
        // with isEnterdial false; every other type passes true.
        VPOperateManager.getMangerInstance(context).makeDeviceIntoUpdateModeAGPS(writeResponse, agpsData,crc, new IUIOprateListener() {


            @Override
            public void onUIOprateCallckback(UiData uiData) {
                int status = uiData.getStatus();
                if (status == 1) {
                    startUiUpdate(false);
                } else {
                    listener.onUiUpdateFail(EUiUpdateError.INTO_UPDATE_MODE_FAIL);
                }
            }
        });
    }

    /**
     * Filled only by getServerWatchUiInfo; its image CRC id is compared with the file CRC before a
     * SERVER transfer.
     */
    private UIDataServer serverData;

    private void enterServerUpdateMode() {
        serverData.toString();

        // On status 1 the block transfer starts; otherwise the listener gets INTO_UPDATE_MODE_FAIL
        // and no further command is sent.
        VPOperateManager.getMangerInstance(context).makeDeviceIntoUpdateModeServer(writeResponse, serverData, new IUIOprateListener() {
            @Override
            public void onUIOprateCallckback(UiData uiData) {
                int status = uiData.getStatus();
                if (status == 1) {
                    startUiUpdate(true);
                } else {
                    listener.onUiUpdateFail(EUiUpdateError.INTO_UPDATE_MODE_FAIL);
                }
            }
        });
    }


    private void startUiUpdate(boolean isEnterdial) {
        // Set before the start command so that blocks sent later, after the cache is cleared, pass
        // the transferring check in sendBlock.
        transferring = true;

        VPOperateManager.getMangerInstance(context).startUiUpdate(writeResponse, isEnterdial);
    }

    /**
     * 开始清理ui缓存
     */
    private void startClearUi(int uiSaveAddress, long totalFileSize) {


        // Runs when the device sends order code 5. The device then reports clearing progress
        // through order code 1 notifications, which handle the next steps.
        VPOperateManager.getMangerInstance(context).startClearUi(writeResponse, uiSaveAddress, totalFileSize);
    }


    /**
     * The four G15 image fields share one type; each is filled only by its own getter and chosen
     * by the EUIFromType passed to startSetUiStream.
     */
    private UIDataG15Img qrCodeData;

    private void enterQrCodeUpdateMode() {
        qrCodeData.toString();
        // Same pattern as the other entry methods: status 1 starts the transfer, anything else
        // fails with INTO_UPDATE_MODE_FAIL.
        VPOperateManager.getMangerInstance(context).makeDeviceIntoUpdateModeG15ImgAppDownloadQRCode(writeResponse, qrCodeData, new IUIOprateListener() {
            @Override
            public void onUIOprateCallckback(UiData uiData) {
                uiData.toString();
                int status = uiData.getStatus();
                if (status == 1) {
                    startUiUpdate(true);
                } else {
                    listener.onUiUpdateFail(EUiUpdateError.INTO_UPDATE_MODE_FAIL);
                }
            }
        });
    }

    private UIDataG15Img profileData;

    private void enterProfileUpdateMode() {
        profileData.toString();
        // The profile image uses its own manager call but the same status handling as the QR code
        // image.
        VPOperateManager.getMangerInstance(context).makeDeviceIntoUpdateModeG15ImgProfile(writeResponse, profileData, new IUIOprateListener() {
            @Override
            public void onUIOprateCallckback(UiData uiData) {
                uiData.toString();
                int status = uiData.getStatus();
                if (status == 1) {
                    startUiUpdate(true);
                } else {
                    listener.onUiUpdateFail(EUiUpdateError.INTO_UPDATE_MODE_FAIL);
                }
            }
        });
    }

    private UIDataG15Img theme1Data;

    private void enterTheme1UpdateMode() {
        theme1Data.toString();
        // Uses theme1Data, so getG15ImgTheme1Info must have completed first.
        VPOperateManager.getMangerInstance(context).makeDeviceIntoUpdateModeG15ImgTheme1(writeResponse, theme1Data, new IUIOprateListener() {
            @Override
            public void onUIOprateCallckback(UiData uiData) {
                int status = uiData.getStatus();
                if (status == 1) {
                    startUiUpdate(true);
                } else {
                    listener.onUiUpdateFail(EUiUpdateError.INTO_UPDATE_MODE_FAIL);
                }
            }
        });
    }

    private UIDataG15Img theme2Data;

    private void enterTheme2UpdateMode() {
        theme2Data.toString();
        // Uses theme2Data, so getG15ImgTheme2Info must have completed first.
        VPOperateManager.getMangerInstance(context).makeDeviceIntoUpdateModeG15ImgTheme2(writeResponse, theme2Data, new IUIOprateListener() {
            @Override
            public void onUIOprateCallckback(UiData uiData) {
                int status = uiData.getStatus();
                if (status == 1) {
                    startUiUpdate(true);
                } else {
                    listener.onUiUpdateFail(EUiUpdateError.INTO_UPDATE_MODE_FAIL);
                }
            }
        });
    }


    /**
     * Filled only by getImagePushUiInfo. For IMAGE_PUSH no CRC comparison is made against it.
     */
    private UIDataImagePush imagePushData;

    private void enterImagePushUpdateMode() {
        imagePushData.toString();
        // Reached only for IMAGE_PUSH, whose bytes were already converted to par format by the
        // file-path overload when that overload was used.
        VPOperateManager.getMangerInstance(context).makeDeviceIntoUpdateModeImagePush(writeResponse, imagePushData, new IUIOprateListener() {

            @Override
            public void onUIOprateCallckback(UiData uiData) {
                int status = uiData.getStatus();
                if (status == 1) {
                    startUiUpdate(true);
                } else {
                    listener.onUiUpdateFail(EUiUpdateError.INTO_UPDATE_MODE_FAIL);
                }
            }
        });
    }


    /**
     * Replaced only when startSetUiStream receives a non-null listener. Every later progress,
     * cache, success and failure callback goes to it.
     */
    private IUiUpdateListener listener;

    /**
     * Makes registerUiNotify subscribe only once. It is cleared by a successful release or by
     * resetNotifyFlag, so the next init can subscribe again.
     */
    private boolean notifyRegistered = false;

    /**
     * Set true on a good battery reading and again in startUiUpdate, and false on low battery or
     * stopUITransfer. sendBlock and its write callback both read it, so clearing it halts the
     * block chain.
     */
    private boolean transferring = false;

    private void registerUiNotify() {
        if (notifyRegistered) {
            return;
        }
        notifyRegistered = true;
        VPOperateManager.getMangerInstance(context).setOnUIDataNotify(notifyResponse);
    }

    /**
     * The single handler for every UI notification from the device; its order codes move a
     * transfer from one stage to the next.
     */
    private BleNotifyResponse notifyResponse = new BleNotifyResponse() {
        @Override
        public void onResponse(int code) {
            // Only a successful subscription is logged; a failed one is ignored here.
            if (code == 0) {
                BluetoothLog.i("onNotify DATA,onResponse,success");
            }
        }

        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            BluetoothLog.i("notifyUI ：" + VpBleByteUtil.byte2HexForShow(value));

            // AI recording packets need at least 6 bytes and 0xD0 as the second byte. Any other
            // packet falls through to the order-code switch below.
            if (value.length >= 6 && value[1] == ACTION_RECODING) {
                BluetoothLog.i("aiRecordListener == null ->" + (aiRecordListener == null));
                // The length comes from HexUtil.bytesToInt with bytes 3 and 2 in that argument
                // order, the same pair extractPayload reads as its package length.
                int length = HexUtil.bytesToInt(value[3], value[2]);
                byte[] aIPackage = extractPayload(value);
                // The field is read once into a local, so the null check and the call use the same
                // listener even if setAiRecordListener runs in between.
                IAiRecordListener aiRecordListener = UiUpdateUtil.this.aiRecordListener;
                if (aiRecordListener != null) {
                    aiRecordListener.onAiRecording(aIPackage, length);
                }
            } else {
                if (value.length >= 1) {
                    // The first byte selects the stage: 0 is a length error, 1 is cache-clearing
                    // progress, 2 is a CRC request, 3 is the CRC result and 5 starts clearing.
                    byte orderCode = value[0];
                    switch (orderCode) {
                        case 0:

                            // Reports that the device refused the file length; the padding in
                            // getInputStreamByte is applied to avoid this for non-AGPS files.
                            listener.onUiUpdateFail(EUiUpdateError.FILE_LENGTH_NOT_4_POWER);
                            break;
                        case 1:
                            // 清理缓存的进度
                            if (value.length > 2) {
                                // Byte 1 is the sub-type: 1 gives the total, 2 gives progress and
                                // 3 marks completion. Packets of 2 bytes or fewer are ignored.
                                byte typeCode = value[1];
                                if (typeCode == 1) {
                                    int[] orignIntData = VpBleByteUtil.byte2HexToIntArr(value);
                                    int total = orignIntData[2];
                                    // Kept so that later type-2 packets, which carry only
                                    // progress, can compute a percentage.
                                    clearCacheTotal = total;
                                    listener.onStartClearCache(total);
                                    short temp = VpBleByteUtil.loUint16((short) value[2]);
                                } else if (typeCode == 2) {
                                    int[] orignIntData = VpBleByteUtil.byte2HexToIntArr(value);
                                    int progress = orignIntData[2];
                                    clearCacheProgress = progress;

                                    int total = clearCacheTotal;
                                    // The percentage is derived from progress and the stored
                                    // total; for example, progress 3 of total 12 gives 3 * 100 /
                                    // 12 = 25.
                                    int percent = (int) (progress * 100f / total);
                                    listener.onClearCacheProgress(progress, total, percent);
                                    short temp = VpBleByteUtil.loUint16((short) value[2]);
                                } else if (typeCode == 3) {
                                    listener.onFinishClearCache();
                                    // 缓存清理完成，开始分包发送文件
                                    blockIndex = 0;
                                    blockProvider = new UiBlockProvider(fileBytes, blockSendLength);
                                    transferBlock(blockIndex);
                                }
                            }
                            break;
                        case 2:
                            // The device asks for the CRC check, which sends fileCrc back to it.
                            sendCheckUiCrc();
                            break;
                        case 3:
                            // Byte 2 is the high byte and byte 1 the low byte; the masks stop
                            // negative bytes from sign-extending. For example, 0x34 and 0x12 give
                            // 0x1234, which is then compared with fileCrc.
                            int receiveCrc = value[2] << 8 & 0xFF00 | value[1] & 0xFF;
                            if (receiveCrc == fileCrc) {
                                listener.onUiUpdateSuccess();
                            } else {
                                listener.onUiUpdateFail(EUiUpdateError.CHECK_CRC_FAIL);
                            }
                            break;
                        case 5:
                            // 开始清理缓存
                            startClearUi(dataReceiveAddress, fileLength);
                            break;
                    }

                }
            }
        }
    };


    /**
     * Each block is written only while transferring is true. Only a write acknowledged with code 0
     * moves on to the next block, so the blocks go out strictly one after another.
     */
    private void sendBlock(byte[] block) {
        if (transferring) {
            VPOperateManager.getMangerInstance(context).sendUiData(new IBleWriteResponse() {
                @Override
                public void onResponse(int code) {
                    if (code == 0) {
                        // Checked again because stopUITransfer may run while a write is still
                        // pending.
                        if (!transferring) {
                            return;
                        }
                        transferBlock(++blockIndex);
                    }
                }
            }, block);
        }
    }

    /**
     * Written by every get...Info call and again by startSetUiStream from the descriptor of the
     * type being sent, so the last of these writes wins.
     */
    int dataReceiveAddress;
    /**
     * Byte count after any 4-byte padding; it is passed to startClearUi and to the per-type
     * descriptors.
     */
    long fileLength;


    private void sendEndUiUpdate() {
        // Called once transferBlock runs past the last block index.
        VPOperateManager.getMangerInstance(context).endUiUpdate(writeResponse);
    }

    private void sendCheckUiCrc() {
        // Sends the CRC computed over the padded bytes, the same value that order code 3 is later
        // compared against.
        VPOperateManager.getMangerInstance(context).checkUiCrc(writeResponse, fileCrc);
    }

    /**
     * Kept from startSetUiStream until the cache-cleared notification builds the block provider
     * from it.
     */
    private byte[] fileBytes;
    private UiBlockProvider blockProvider;
    /**
     * Zero until init sets it from the stored MTU, or, when the stored value is -1, until the MTU
     * change callback sets it to at least 20.
     */
    private int blockSendLength = 0;

    /**
     * The progress count is 1-based. For example, index 4 of 10 blocks reports count 5 and 50
     * percent. An index equal to the block count ends the update.
     */
    private void transferBlock(int blockIndex) {
        byte[] nextBlock = blockProvider.getBlock(blockIndex);
        int totalCount = blockProvider.getBlockCount();
        if (blockIndex < totalCount) {
            int count = blockIndex + 1;
            int progress = (int) (count * 100f / totalCount);
            listener.onUiUpdateProgress(count, totalCount, progress);
            sendBlock(nextBlock);
        } else {
            sendEndUiUpdate();
        }
    }

    /**
     * 通过字节流的方式，设置文件
     *
     * @param type
     * @param stream
     * @param listener
     */
    public void startSetUiStream(EUIFromType type, InputStream stream, IUiUpdateListener listener) {
        // Per-transfer counters are reset first so that a failed start does not leave values from
        // an earlier transfer.
        blockIndex = 0;
        fileCrc = 0;
        clearCacheTotal = 0;
        clearCacheProgress = 0;
        // With a null listener the previous listener, if there is one, is told LISTENTER_IS_NULL
        // and nothing else happens.
        if (listener == null) {
            if (this.listener != null) this.listener.onUiUpdateFail(EUiUpdateError.LISTENTER_IS_NULL);
            return;
        }
        this.listener = listener;
        try {
            if (stream == null) {
                listener.onUiUpdateFail(EUiUpdateError.FILE_UNEXIST);
                return;
            }
            // Only A_GPS data is sent at its exact length; every other type is padded to a
            // multiple of 4.
            boolean needCheckdataLength = type == EUIFromType.A_GPS ? false : true;
            byte[] fileBytes = getInputStreamByte(stream, needCheckdataLength);
            this.fileBytes = fileBytes;
            // An empty stream is reported the same way as a missing one.
            if (fileBytes == null || fileBytes.length == 0) {
                listener.onUiUpdateFail(EUiUpdateError.FILE_UNEXIST);
                return;
            }
            fileLength = fileBytes.length;
            // The CRC covers the padded bytes, so for non-AGPS files any 0xFF fill bytes are
            // included.
            fileCrc = CrcUtil.calcCrc(fileBytes);

            // Each branch requires the matching info read, records the length and, except for
            // IMAGE_PUSH, refuses a file whose CRC equals the one the device reported, with
            // APP_CRC_SAME_DEVICE_CRC.
            switch (type) {
                case CUSTOM:
                    //鼓包自定义界面
                    if (customData == null) {
                        listener.onUiUpdateFail(EUiUpdateError.NEED_READ_BASE_INFO);
                        return;
                    }
                    customData.setFileLength(fileLength);
                    int customNetDetCrc = customData.getCrc();
                    if (fileCrc == customNetDetCrc) {
                        listener.onUiUpdateFail(EUiUpdateError.APP_CRC_SAME_DEVICE_CRC);
                        return;
                    }
                    break;
                case A_GPS:
                    if (agpsData == null) {
                        listener.onUiUpdateFail(EUiUpdateError.NEED_READ_BASE_INFO);
                        return;
                    }
                    agpsData.setFileLength(fileLength);
                    // The time stamp comes from setAGPSTimeStamp and is also applied to the three
                    // G15 types below; it is 0 if never set.
                    agpsData.setTimeStamp(agpsTimeStamp);
                    int agpsDeviceCrc = agpsData.getCrc();
                    if (fileCrc == agpsDeviceCrc) {
                        listener.onUiUpdateFail(EUiUpdateError.APP_CRC_SAME_DEVICE_CRC);
                        return;
                    }
                    break;
                case SERVER:
                    if (serverData == null) {
                        listener.onUiUpdateFail(EUiUpdateError.NEED_READ_BASE_INFO);
                        return;
                    }
                    serverData.setDataFileLength(fileLength);
                    int serverNetCrc = serverData.getImgCrcId();
                    if (fileCrc == serverNetCrc) {
                        listener.onUiUpdateFail(EUiUpdateError.APP_CRC_SAME_DEVICE_CRC);
                        return;
                    }
                    break;
                case G15_IMG_QR_CODE_APP_DOWNLOAD:
                    if (qrCodeData == null) {
                        listener.onUiUpdateFail(EUiUpdateError.NEED_READ_BASE_INFO);
                        return;
                    }
                    qrCodeData.setFileLength(fileLength);
                    qrCodeData.setTimeStamp(agpsTimeStamp);
                    int appDownloadQRCodeNetCrc = qrCodeData.getCrc();
                    if (fileCrc == appDownloadQRCodeNetCrc) {
                        listener.onUiUpdateFail(EUiUpdateError.APP_CRC_SAME_DEVICE_CRC);
                        return;
                    }
                    break;
                case G15_IMG_PROFILE:
                    if (profileData == null) {
                        listener.onUiUpdateFail(EUiUpdateError.NEED_READ_BASE_INFO);
                        return;
                    }
                    profileData.setFileLength(fileLength);
                    profileData.setTimeStamp(agpsTimeStamp);
                    int profileUiNetCrc = profileData.getCrc();
                    if (fileCrc == profileUiNetCrc) {
                        listener.onUiUpdateFail(EUiUpdateError.APP_CRC_SAME_DEVICE_CRC);
                        return;
                    }
                    break;
                case G15_IMG_THEME_1:
                    if (theme1Data == null) {
                        listener.onUiUpdateFail(EUiUpdateError.NEED_READ_BASE_INFO);
                        return;
                    }
                    theme1Data.setFileLength(fileLength);
                    theme1Data.setTimeStamp(agpsTimeStamp);
                    int theme1NetCrc = theme1Data.getCrc();
                    if (fileCrc == theme1NetCrc) {
                        listener.onUiUpdateFail(EUiUpdateError.APP_CRC_SAME_DEVICE_CRC);
                        return;
                    }
                    break;
                case G15_IMG_THEME_2:
                    if (theme2Data == null) {
                        listener.onUiUpdateFail(EUiUpdateError.NEED_READ_BASE_INFO);
                        return;
                    }
                    theme2Data.setFileLength(fileLength);
                    theme2Data.setTimeStamp(agpsTimeStamp);
                    int theme2NetCrc = theme2Data.getCrc();
                    if (fileCrc == theme2NetCrc) {
                        listener.onUiUpdateFail(EUiUpdateError.APP_CRC_SAME_DEVICE_CRC);
                        return;
                    }
                    break;
                case IMAGE_PUSH:
                    if (imagePushData == null) {
                        listener.onUiUpdateFail(EUiUpdateError.NEED_READ_BASE_INFO);
                        return;
                    }
                    imagePushData.setFileLength(fileLength);
                    break;
            }
            // The address comes from the data object of the given type, once the null checks
            // above have found that its get...Info call was made.
            dataReceiveAddress = type == EUIFromType.A_GPS ? agpsData.getDataReceiveAddress() : type == EUIFromType.CUSTOM ? customData.getDataReceiveAddress() : type == EUIFromType.IMAGE_PUSH ? imagePushData.getDataReceiveAddress()
                    : type == EUIFromType.G15_IMG_QR_CODE_APP_DOWNLOAD ? qrCodeData.getDataReceiveAddress() : type == EUIFromType.G15_IMG_PROFILE ? profileData.getDataReceiveAddress()
                    : type == EUIFromType.G15_IMG_THEME_1 ? theme1Data.getDataReceiveAddress() : type == EUIFromType.G15_IMG_THEME_2 ? theme2Data.getDataReceiveAddress() : serverData.getDataReceiveAddress();

        } catch (IOException e) {
            // An IOException while reading the stream is reported as FILE_UNEXIST.
            e.printStackTrace();
            listener.onUiUpdateFail(EUiUpdateError.FILE_UNEXIST);
            return;
        }
        // Reached only after every check has passed. The rest of the start happens asynchronously,
        // in the battery callback.
        checkBatteryThenStart(type,fileCrc);
    }
    /**
     * Compared with the CRC the device sends in order code 3, and passed to the AGPS entry call.
     */
    private int fileCrc = 0;

    private void checkBatteryThenStart(EUIFromType type, int crc) {
        VPOperateManager.getMangerInstance(context).readBattery(writeResponse, new IBatteryDataListener() {
            @Override
            public void onDataChange(BatteryData batteryData) {
                int level = batteryData.getBatteryLevel();
                // Fails only when the level is below 1 and the reading is either not a percentage
                // or flagged low. For example, level 0 given as a percentage and not flagged low
                // still proceeds.
                if (level < 1 && (!batteryData.isPercent() || batteryData.isLowBattery())) {
                    transferring = false;
                    listener.onUiUpdateFail(EUiUpdateError.LOW_BATTERY);
                } else {
                    // onUiUpdateStart fires before the device accepts update mode, so a later
                    // INTO_UPDATE_MODE_FAIL can follow it.
                    listener.onUiUpdateStart();
                    transferring = true;
                    switch (type) {
                        case CUSTOM:
                            //开启自定义UI更新
                            enterCustomUpdateMode();
                            break;
                        case A_GPS:
                            enterAgpsUpdateMode(crc);
                            break;
                        case SERVER:
                            enterServerUpdateMode();
                            break;
                        case G15_IMG_QR_CODE_APP_DOWNLOAD:
                            enterQrCodeUpdateMode();
                            break;
                        case G15_IMG_PROFILE:
                            enterProfileUpdateMode();
                            break;
                        case G15_IMG_THEME_1:
                            enterTheme1UpdateMode();
                            break;
                        case G15_IMG_THEME_2:
                            enterTheme2UpdateMode();
                            break;
                        case IMAGE_PUSH:
                            enterImagePushUpdateMode();
                            break;
                    }
                }
            }
        });
    }

    /**
     * 通过文件的路径的方式，设置文件
     *
     * @param filePath
     * @param listener
     */
    public void startSetUiStream(EUIFromType type, String filePath, IUiUpdateListener listener) {
        // Images are decoded, turned into raw bytes and converted to par format with ParTool,
        // using the ZK device flag from preferences, then sent from memory through the stream
        // overload.
        if (type.code == EUIFromType.IMAGE_PUSH.code) {// 图片文件先转换为par格式
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            byte[] bitmapBytes = BitmapBytesUtil.bitmapToBytes(bitmap);
            boolean isZK = VpSpGetUtil.getVpSpVariInstance(context).isZK569XDevice();
            byte[] parBuff = ParTool.rawToPar(bitmapBytes, bitmap.getWidth(), bitmap.getHeight(), isZK, false, isZK);
            startSetUiStream(type, new ByteArrayInputStream(parBuff), listener);
        } else {
            // A null stream, from an empty path or a missing file, is reported as FILE_UNEXIST by
            // the stream overload. Try-with-resources skips closing a null resource, and since
            // that overload catches read errors itself, only a close error reaches the empty
            // catch.
            try (InputStream stream = getInputStreamFromFilePath(filePath)) {
                startSetUiStream(type, stream, listener);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 把InputStream转字节流
     *
     * @param inputStream
     * @return
     * @throws IOException
     */
    public byte[] getInputStreamByte(final InputStream inputStream, boolean needCheckFileLength) throws IOException {
        // Reads in 1024-byte chunks until end of stream and does not close the input stream, so
        // closing stays with the caller. For example, 1023 bytes read with the check on become
        // 1024.
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            final byte[] b = new byte[1024];
            int n;
            while ((n = inputStream.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            final byte[] tempBytes = bos.toByteArray();
            byte[] finalBytes = tempBytes;
            if (needCheckFileLength) {
                if (finalBytes.length % 4 != 0) {
                    finalBytes = padToFourBytes(tempBytes);
                }
            }
            return finalBytes;
        } finally {
            try {
                bos.close();
            } catch (final IOException ignored) {
            }
        }
    }

    //文件不是4的倍数的情况进行填充
    private byte[] padToFourBytes(byte[] bytes) {
        // Called only when the remainder is not zero, so 1 to 3 bytes are added. For example,
        // length 10 has remainder 2 and gains two 0xFF bytes, giving 12.
        int remainder = bytes.length % 4;
        // 计算需要添加的字节数
        int missingBytes = 4 - remainder;
        // 创建新的字节数组
        byte[] paddedBytes = new byte[bytes.length + missingBytes];
        // 将原始字节数组拷贝到新的数组
        System.arraycopy(bytes, 0, paddedBytes, 0, bytes.length);
        // 在可用空间中填充剩余字节
        for (int i = bytes.length; i < paddedBytes.length; i++) {
            paddedBytes[i] = (byte) 0xFF;
        }
        // 返回扩充后的字节数组
        return paddedBytes;
    }

    /**
     * 获取文件的inputstream
     *
     * @param filePath
     * @return
     */
    public InputStream getInputStreamFromFilePath(String filePath) {
        // Returns null for a null or empty path and for a file that cannot be opened; callers
        // treat null as a missing file.
        if (filePath == null || filePath.isEmpty()) {
            return null;
        }
        File file = new File(filePath);
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the custom UI settings and hands the device's reply to the caller. Unlike
     * getCustomWatchUiInfo, it leaves customData and dataReceiveAddress unchanged.
     */
    public void setCustomWacthUi(UICustomSetData uiSetData, final IUIBaseInfoFormCustomListener listener) {
        VPOperateManager.getMangerInstance(context).setCustomWacthUi(writeResponse, uiSetData, new IUIBaseInfoListener() {
            @Override
            public void onBaseUiInfo(Object object) {
                handleCustomInfo((UIDataCustom) object);
            }

            public void handleCustomInfo(UIDataCustom mOriginData) {
                mOriginData.toString();
                listener.onBaseUiInfoFormCustom(mOriginData);

            }
        });
    }

    /**
     * Must finish before startSetUiStream with CUSTOM. The reply is cached in customData and its
     * address overwrites dataReceiveAddress.
     */
    public void getCustomWatchUiInfo(final IUIBaseInfoFormCustomListener listener) {
        VPOperateManager.getMangerInstance(context).readWatchUiInfo(writeResponse, EUIFromType.CUSTOM, new IUIBaseInfoListener() {
            @Override
            public void onBaseUiInfo(Object object) {
                handleCustomInfo((UIDataCustom) object);
            }

            public void handleCustomInfo(UIDataCustom uiDataCustom) {
                customData = uiDataCustom;
                dataReceiveAddress = uiDataCustom.getDataReceiveAddress();
                listener.onBaseUiInfoFormCustom(uiDataCustom);
                uiDataCustom.toString();
            }
        });
    }


    /**
     * Caches the A_GPS descriptor and address; setAGPSTimeStamp should also run before the
     * transfer so the descriptor gets a time stamp other than 0.
     */
    public void getAGPSWacthUiInfo(final IUIBaseInfoFormAGPSListener listener) {
        VPOperateManager.getMangerInstance(context).readWatchUiInfo(writeResponse, EUIFromType.A_GPS, new IUIBaseInfoListener() {
            @Override
            public void onBaseUiInfo(Object object) {
                handleAgpsInfo((UIDataAGPS) object);
            }

            public void handleAgpsInfo(UIDataAGPS uiDataAGPS) {
                agpsData= uiDataAGPS;
                dataReceiveAddress = uiDataAGPS.getDataReceiveAddress();
                listener.onBaseUiInfoFormAgps(agpsData);
                uiDataAGPS.toString();
            }
        });
    }

    /**
     * Caches the SERVER descriptor, whose image CRC id decides whether the file is already on the
     * device.
     */
    public void getServerWatchUiInfo(final IUIBaseInfoFormServerListener listener) {
        VPOperateManager.getMangerInstance(context).readWatchUiInfo(writeResponse, EUIFromType.SERVER, new IUIBaseInfoListener() {
            @Override
            public void onBaseUiInfo(Object object) {
                handleServerInfo((UIDataServer) object);
            }

            public void handleServerInfo(UIDataServer uiDataServer) {
                uiDataServer.toString();
                serverData= uiDataServer;
                dataReceiveAddress = uiDataServer.getDataReceiveAddress();
                listener.onBaseUiInfoFormServer(uiDataServer);

            }
        });
    }


    /**
     * Stores into theme1Data; the three getters below follow the same pattern for their own field.
     */
    public void getG15ImgTheme1Info(final IUIBaseInfoFormG15ImgListener listener) {
        VPOperateManager.getMangerInstance(context).readWatchUiInfo(writeResponse, EUIFromType.G15_IMG_THEME_1, new IUIBaseInfoListener() {
            @Override
            public void onBaseUiInfo(Object object) {
                handleG15Info((UIDataG15Img) object);
            }

            public void handleG15Info(UIDataG15Img data) {
                theme1Data= data;
                dataReceiveAddress = data.getDataReceiveAddress();
                listener.onBaseUiInfoFormG15Img(theme1Data);
                theme1Data.toString();
            }
        });
    }
    /**
     * Stores into theme2Data and replaces the shared receive address.
     */
    public void getG15ImgTheme2Info(final IUIBaseInfoFormG15ImgListener listener) {
        VPOperateManager.getMangerInstance(context).readWatchUiInfo(writeResponse, EUIFromType.G15_IMG_THEME_2, new IUIBaseInfoListener() {
            @Override
            public void onBaseUiInfo(Object object) {
                handleG15Info((UIDataG15Img) object);
            }

            public void handleG15Info(UIDataG15Img data) {
                theme2Data= data;
                dataReceiveAddress = data.getDataReceiveAddress();
                listener.onBaseUiInfoFormG15Img(theme2Data);
                theme2Data.toString();
            }
        });
    }
    /**
     * Stores into qrCodeData for G15_IMG_QR_CODE_APP_DOWNLOAD transfers.
     */
    public void getG15ImgAppDownloadQRCode(final IUIBaseInfoFormG15ImgListener listener) {
        VPOperateManager.getMangerInstance(context).readWatchUiInfo(writeResponse, EUIFromType.G15_IMG_QR_CODE_APP_DOWNLOAD, new IUIBaseInfoListener() {
            @Override
            public void onBaseUiInfo(Object object) {
                handleG15Info((UIDataG15Img) object);
            }

            public void handleG15Info(UIDataG15Img data) {
                qrCodeData= data;
                dataReceiveAddress = data.getDataReceiveAddress();
                listener.onBaseUiInfoFormG15Img(qrCodeData);
                qrCodeData.toString();
            }
        });
    }

    /**
     * Stores into profileData for G15_IMG_PROFILE transfers.
     */
    public void getG15ImgProfileInfo(final IUIBaseInfoFormG15ImgListener listener) {
        VPOperateManager.getMangerInstance(context).readWatchUiInfo(writeResponse, EUIFromType.G15_IMG_PROFILE, new IUIBaseInfoListener() {
            @Override
            public void onBaseUiInfo(Object object) {
                handleG15Info((UIDataG15Img) object);
            }
            public void handleG15Info(UIDataG15Img data) {
                profileData= data;
                dataReceiveAddress = data.getDataReceiveAddress();
                listener.onBaseUiInfoFormG15Img(profileData);
                profileData.toString();
            }
        });
    }

    /**
     * Stores into imagePushData, which IMAGE_PUSH requires before startSetUiStream.
     */
    public void getImagePushUiInfo(final IUIBaseInfoFormImagePushListener listener) {
        VPOperateManager.getMangerInstance(context).readWatchUiInfo(writeResponse, EUIFromType.IMAGE_PUSH, new IUIBaseInfoListener() {
            @Override
            public void onBaseUiInfo(Object object) {
                handleImagePushInfo((UIDataImagePush) object);
            }

            public void handleImagePushInfo(UIDataImagePush data) {
                imagePushData= data;
                dataReceiveAddress = data.getDataReceiveAddress();
                listener.onBaseUiInfoFormImagePush(imagePushData);
                imagePushData.toString();
            }
        });
    }


    /**
     * 获取单包可发送的长度
     */
    public void getOneUiBlockCanSendLength() {
        // Requests an MTU of 247. On change, the block length comes from the MTU stored in
        // preferences rather than the callback argument, with a floor of 20, so a stored -1 gives
        // 20.
        VPOperateManager.getMangerInstance(context).changeMTU(247, new IMtuChangeListener() {
            @Override
            public void onChangeMtuLength(int mtu) {
                int nativeMtu = VpSpGetUtil.getVpSpVariInstance(context).getMtuValue();
                blockSendLength = Math.max(20, nativeMtu);
            }
        });
    }

    /**
     * The context is kept from the first call only. Later calls still refresh the block length and
     * try to register notifications, which does nothing while notifyRegistered is set.
     */
    public void init(Context context) {
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }

        if (VpSpGetUtil.getVpSpVariInstance(this.context).getMtuValue() == -1) {
            getOneUiBlockCanSendLength();
        } else {
            blockSendLength = VpSpGetUtil.getVpSpVariInstance(this.context).getMtuValue();
        }

        registerUiNotify();
    }

    /**
     * Unsubscribes from UI notifications; the flag is cleared only when the device reports code 0.
     */
    public void release() {
        VPOperateManager.getMangerInstance(context).setOnUIDataUnNotify(new BleUnnotifyResponse() {
            @Override
            public void onResponse(int code) {
                if (code == 0) {
                    notifyRegistered = false;
                }
            }
        });
    }

    /**
     * Lets the next init subscribe again without going through release.
     */
    public void resetNotifyFlag() {
        notifyRegistered = false;
    }

    private int retryCount = 0;


    /**
     * Both checks require getBigTranType to return 2 and the stored custom UI count to be above 0.
     */
    public boolean isSupportChangeCustomUi() {
        int mainVersion = VpSpGetUtil.getVpSpVariInstance(context).getBigTranType();
        int customUiNum = VpSpGetUtil.getVpSpVariInstance(context).getWatchuiCoustom();
        boolean result = mainVersion == 2;
        if (result) {
            result = customUiNum > 0;
        }
        return result;
    }

    /**
     * Same rule as the custom check, using the server UI count.
     */
    public boolean isSupportChangeServerUi() {
        int mainVersion = VpSpGetUtil.getVpSpVariInstance(context).getBigTranType();
        int serverUiNum = VpSpGetUtil.getVpSpVariInstance(context).getWatchuiServer();
        boolean result = mainVersion == 2;
        if (result) {
            result = serverUiNum > 0;
        }
        return result;
    }

    public boolean isSupportChangeCustomAGPS() {
        int mainVersion = VpSpGetUtil.getVpSpVariInstance(context).getBigTranType();
        // Requires getBigTranType to be 2 and the stored AGPS support flag to be set.
        boolean isSupportAgps = VpSpGetUtil.getVpSpVariInstance(context).isSupoortAGPS();
        boolean result = mainVersion == 2;
        if (result) {
            result = isSupportAgps;
        }
        return result;
    }

    /**
     * Command writes ignore their result code; outcomes arrive through the listeners and
     * notifyResponse.
     */
    IBleWriteResponse writeResponse = new IBleWriteResponse() {
        @Override
        public void onResponse(int code) {

        }
    };


    /**
     * Index of the next block to send, reset on each start and when clearing finishes.
     */
    private int blockIndex = 0;

    private int clearCacheTotal = 0;

    private int clearCacheProgress = 0;

    /**
     * Second-byte marker that routes a notification to the AI recording listener.
     */
    public static final byte ACTION_RECODING = (byte) 0xD0;


    /**
     * Reverses the byte order of each 4-byte group in place and returns the same array, so 01 02
     * 03 04 becomes 04 03 02 01. A length that is not a multiple of 4 returns an empty array and
     * leaves the input untouched.
     */
    public byte[] getFlipContent(byte[] orgi) {
        if (orgi.length % 4 != 0) {
            return new byte[0];
        }
        int ucount = orgi.length / 4;
        for (int i = 0; i < ucount; ++i) {
            this.swapWordBytes(orgi, i);
        }
        return orgi;
    }

    // 反转每4个字节的顺序
    private void swapWordBytes(byte[] packet, int index) {
        int dataIndex1;
        int dataIndex2;
        int dataIndex3;
        int dataIndex4;
        byte temp;
        byte temp2;
        byte temp3;
        dataIndex1 = index * 4;
        // The first three bytes are saved before being overwritten; the fourth is copied straight
        // into the first slot.
        temp = packet[dataIndex1];
        dataIndex2 = dataIndex1 + 1;
        temp2 = packet[dataIndex2];
        dataIndex3 = dataIndex1 + 2;
        temp3 = packet[dataIndex3];
        dataIndex4 = dataIndex1 + 3;

        packet[dataIndex1] = packet[dataIndex4];
        packet[dataIndex2] = temp3;
        packet[dataIndex3] = temp2;
        packet[dataIndex4] = temp;
    }


    private byte[] concatBytes(byte[] bw, byte[] zk) {
        // Returns a new array with bw followed by zk; neither input changes.
        byte[] result = new byte[bw.length + zk.length];
        System.arraycopy(bw, 0, result, 0, bw.length);
        System.arraycopy(zk, 0, result, bw.length, zk.length);
        return result;
    }

    public byte[] getZKInputStreamByte(final InputStream inputStream, WatchUIType type) {
        // The small bitmap is made from the decoded image before any corner rounding, so only the
        // big image gets rounded corners.
        Bitmap bigBitmap = BitmapFactory.decodeStream(inputStream);
        final Bitmap smallBitmap = ImageHelper.toWatchBitmap(context, type, bigBitmap);
        if (type.getBigBitmapRoundedCorner() != 0) {
            bigBitmap = ImageHelper.roundCorner(bigBitmap, type.getBigBitmapRoundedCorner());
        }
        final byte[] bigBitmapBytes = BitmapBytesUtil.bitmapToBytes(bigBitmap);
        boolean isZK = VpSpGetUtil.getVpSpVariInstance(context).isZK569XDevice();
        final byte[] bigParBytes = ParTool.rawToPar(bigBitmapBytes, bigBitmap.getWidth(), bigBitmap.getHeight(), isZK, false, isZK);
        // Both par buffers are also written to files through BinFileSaver before they are framed.
        BinFileSaver.write(context, bigParBytes, "bigPar.bin");

        final byte[] smallParBytes = ParTool.rawToPar(BitmapBytesUtil.bitmapToBytes(smallBitmap), smallBitmap.getWidth(), smallBitmap.getHeight(), isZK, false, isZK);
        BinFileSaver.write(context, smallParBytes, "smallPar.bin");

        // 每段数据前加4字节长度
        int bigLen = bigParBytes.length + 4;
        int smallLen = smallParBytes.length + 4;
        byte[] lenBig = HexUtil.intToBytes(bigLen);
        byte[] lenSmall = HexUtil.intToBytes(smallLen);
        byte[] headBig = new byte[bigLen];
        byte[] headSmall = new byte[smallLen];
        System.arraycopy(lenBig, 0, headBig, 0, 4);
        System.arraycopy(bigParBytes, 0, headBig, 4, bigParBytes.length);
        System.arraycopy(lenSmall, 0, headSmall, 0, 4);
        System.arraycopy(smallParBytes, 0, headSmall, 4, smallParBytes.length);

        return concatBytes(headBig, headSmall);
    }

    /**
     * Set through setAiRecordListener; while it is null, AI packets are only logged.
     */
    private IAiRecordListener aiRecordListener;

    public void setAiRecordListener(IAiRecordListener aiRecordListener) {
        this.aiRecordListener = aiRecordListener;
    }

    private byte[] extractPayload(byte[] datas) {//解析Datas
        // Bytes 4 and 5 give the payload length. The packet must be exactly 6 header bytes plus
        // that length, or null is returned, and null then reaches onAiRecording. For example,
        // payload length 10 needs a 16-byte packet.
        int packageLen = HexUtil.bytesToInt(datas[3], datas[2]);
        int payloadLen = HexUtil.bytesToInt(datas[5], datas[4]);
        byte[] payloadDatas = new byte[payloadLen];
        //1. 数据检测
        if (datas.length != (payloadDatas.length + 6)) {
            return null;
        }
        System.arraycopy(datas, 6, payloadDatas, 0, datas.length - 6);
        return payloadDatas;
    }

    /**
     * Applied to A_GPS and G15 descriptors in startSetUiStream; it stays 0 unless setAGPSTimeStamp
     * runs first.
     */
    long agpsTimeStamp = 0;
    public void setAGPSTimeStamp(long timeStamp){
        this.agpsTimeStamp = timeStamp;
    }

    /**
     * Only clears the flag, which halts the block chain after the current write. Neither the
     * device nor the listener is told.
     */
    public void stopUITransfer(){
        transferring = false;
    }
}
