/*
 * Reassembles a stream of numbered Bluetooth notification packets holding stored manual
 * measurements and decodes it into typed record lists for an IDeviceManualDetectDataListener.
 * requestManualData clears every buffer and list, then sends a 20-byte request carrying a time
 * value and two four-byte fields. Each later packet reaches parseNotifyData, which checks packet
 * order, reports progress and keeps the payload after byte 6. When the packet whose index is one
 * below the count announced by packet 0 arrives, parseAllChunks joins the payloads and walks
 * nested tag-length layers: 0xA0/0xA1 segments, 0xB0 records, then per-record 0xC tags, plus 0xD
 * entries inside mini checkups. Each record parser appends to its own list, the non-empty lists go
 * to the listener followed by onReadComplete, and any exception during decoding becomes
 * onReadFail.
 */
package com.evmero.protocol.operate;

import android.util.Log;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.evmero.protocol.BaseOperate;
import com.evmero.protocol.VPOperateManager;
import com.evmero.protocol.listener.base.IListener;
import com.evmero.protocol.listener.data.IDeviceManualDetectDataListener;
import com.evmero.protocol.model.datas.BloodComponentManualData;
import com.evmero.protocol.model.datas.BloodGlucoseManualData;
import com.evmero.protocol.model.datas.BloodOxygenManualData;
import com.evmero.protocol.model.datas.BloodPressureManualData;
import com.evmero.protocol.model.datas.BodyTemperatureManualData;
import com.evmero.protocol.model.datas.EmotionManualData;
import com.evmero.protocol.model.datas.FatigueManualData;
import com.evmero.protocol.model.datas.HeartRateManualData;
import com.evmero.protocol.model.datas.HrvManualData;
import com.evmero.protocol.model.datas.MetoManualData;
import com.evmero.protocol.model.datas.MiniCheckupBPAirPump;
import com.evmero.protocol.model.datas.MiniCheckupBPPhotoelectric;
import com.evmero.protocol.model.datas.MiniCheckupBasePersonalInfo;
import com.evmero.protocol.model.datas.MiniCheckupBloodComponent;
import com.evmero.protocol.model.datas.MiniCheckupBodyComponent;
import com.evmero.protocol.model.datas.MiniCheckupManualData;
import com.evmero.protocol.model.datas.MiniCheckupSkinElectricity;
import com.evmero.protocol.model.datas.PressureManualData;
import com.evmero.protocol.model.datas.SkinConductanceManualData;
import com.evmero.protocol.model.enums.DeviceManualDataType;
import com.evmero.protocol.model.enums.EBloodGlucoseRiskLevel;
import com.evmero.protocol.shareprence.VpSpGetUtil;
import com.evmero.protocol.util.FloatUtil;
import com.evmero.protocol.util.HexUtil;
import com.evmero.protocol.util.VpBleByteUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps per-transfer state between calls: the packet bookkeeping and raw chunks grow with each
 * notification, and the thirteen result lists fill only once the final packet is decoded.
 */
public class ManualDetectDataParser extends BaseOperate {

    /**
     * Total packet count, read as a 4-byte little-endian int from bytes 8–11 of packet 0. It is
     * zero until that packet arrives, which suppresses progress reports, and requestManualData
     * does not reset it.
     */
    private int packetCount = 0;
    /**
     * Index of the previously received packet. A packet other than packet 0 whose index is not
     * this value plus one triggers onReadFail.
     */
    private int lastPacketIndex = 0;
    /**
     * Replaced by the cast listener on every notification, so callbacks go to whichever listener
     * came with the latest packet.
     */
    private IDeviceManualDetectDataListener listener;
    /**
     * Payloads after the 6-byte packet header, kept in arrival order. concatChunks joins them in
     * this order, so a missing or repeated packet shifts every tag that follows it.
     */
    List<byte[]> rawChunks = Collections.synchronizedList(new ArrayList<byte[]>());
    /**
     * The per-type lists are cleared by requestManualData and handed to the listener as these same
     * objects, so a listener that keeps a reference sees it emptied by the next request.
     */
    List<BloodPressureManualData> bloodPressureList = new ArrayList<BloodPressureManualData>();
    List<HeartRateManualData> heartRateList = new ArrayList<HeartRateManualData>();
    List<BloodGlucoseManualData> bloodGlucoseList = new ArrayList<BloodGlucoseManualData>();
    List<BloodOxygenManualData> bloodOxygenList = new ArrayList<BloodOxygenManualData>();
    List<BodyTemperatureManualData> bodyTemperatureList = new ArrayList<BodyTemperatureManualData>();
    List<PressureManualData> pressureList = new ArrayList<PressureManualData>();
    List<MetoManualData> metoList = new ArrayList<MetoManualData>();
    List<HrvManualData> hrvList = new ArrayList<HrvManualData>();
    List<BloodComponentManualData> bloodComponentList = new ArrayList<BloodComponentManualData>();
    List<MiniCheckupManualData> miniCheckupList = new ArrayList<MiniCheckupManualData>();
    List<EmotionManualData> emotionList = new ArrayList<EmotionManualData>();
    List<FatigueManualData> fatigueList = new ArrayList<FatigueManualData>();
    List<SkinConductanceManualData> skinConductanceList = new ArrayList<SkinConductanceManualData>();

    /**
     * Handles one notification: bytes 2–5 hold the packet index as a little-endian int, and
     * everything from byte 6 on is payload. A failed continuity check reports onReadFail but does
     * not stop collection. Decoding runs only when packetIndex + 1 equals packetCount, for example
     * index 9 of a 10-packet transfer, or index 0 when packet 0 announces a count of 1.
     */
    @Override
    public void parseNotifyData(byte[] resultBytes, IListener listener) {
        this.listener = (IDeviceManualDetectDataListener) listener;
        // A listener of another type throws ClassCastException from the cast above; only null
        // returns early, before any state changes.
        if (this.listener == null) {
            return;
        }
        byte[] head = new byte[4];
        // A packet shorter than 6 bytes makes this copy throw, and packet 0 must also reach byte
        // 11 for the count read below.
        System.arraycopy(resultBytes, 2, head, 0, 4);
        int packetIndex = readIntLE(head);
        if (packetIndex == 0) {
            byte[] sizeData = new byte[4];
            System.arraycopy(resultBytes, 8, sizeData, 0, 4);
            packetCount = readIntLE(sizeData);
            // The same four bytes are read again. When packet 0 announces zero packets,
            // onReadComplete fires at once, because no packet can satisfy the final-packet check
            // below.
            byte[] errorByte = new byte[4];
            System.arraycopy(resultBytes, 8, errorByte, 0, 4);
            if (readIntLE(errorByte) == 0) {
                this.listener.onReadComplete();
            }
        } else if (lastPacketIndex + 1 != packetIndex) {
            // The gap is only reported: the packet is still stored and lastPacketIndex moves to
            // it, so one gap gives one onReadFail and later consecutive packets pass the check
            // again.
            this.listener.onReadFail();
        }
        lastPacketIndex = packetIndex;

        // The payload is kept from byte 6 for every packet, packet 0 included, so packet 0's bytes
        // 8–11 are part of the joined stream as well.
        byte[] data = new byte[resultBytes.length - 6];
        System.arraycopy(resultBytes, 6, data, 0, data.length);
        rawChunks.add(data);

        // Progress is the packet index divided by the count, times 100. Index 3 of 10 reports
        // 30.0, and the final packet of a 10-packet transfer reports 90.0 just before decoding.
        if (packetCount != 0)
            this.listener.onReadProgress(((float)packetIndex / packetCount) * 100);

        // Exact equality, so decoding happens once per transfer, and an index past packetCount
        // never triggers it.
        if (packetIndex + 1 == packetCount) {
            try {
                // An exception here skips every list callback. An exception thrown by a listener
                // callback below also lands in the catch, after the earlier callbacks have already
                // run.
                parseAllChunks();
                // Lists are delivered in this fixed order, and an empty list is skipped rather
                // than sent.
                if (!bloodPressureList.isEmpty()) {
                    bloodPressureList.toString();
                    this.listener.onBloodPressureDataChange(bloodPressureList);
                }
                if (!heartRateList.isEmpty()) {
                    heartRateList.toString();
                    this.listener.onHeartRateDataChange(heartRateList);
                }
                if (!bloodGlucoseList.isEmpty()) {
                    bloodGlucoseList.toString();
                    this.listener.onBloodGlucoseDataChange(bloodGlucoseList);
                }
                if (!pressureList.isEmpty()) {
                    pressureList.toString();
                    this.listener.onPressureManualDataChange(pressureList);
                }
                if (!bloodOxygenList.isEmpty()) {
                    bloodOxygenList.toString();
                    this.listener.onBloodOxygenDataChange(bloodOxygenList);
                }
                if (!bodyTemperatureList.isEmpty()) {
                    bodyTemperatureList.toString();
                    this.listener.onBodyTemperatureDataChange(bodyTemperatureList);
                }
                if (!metoList.isEmpty()) {
                    metoList.toString();
                    this.listener.onMetoManualDataChange(metoList);
                }
                if (!hrvList.isEmpty()) {
                    hrvList.toString();
                    this.listener.onHrvManualDataChange(hrvList);
                }
                if (!bloodComponentList.isEmpty()) {
                    bloodComponentList.toString();
                    this.listener.onBloodComponentManualDataChange(bloodComponentList);
                }
                if (!miniCheckupList.isEmpty()) {
                    miniCheckupList.toString();
                    this.listener.onMiniCheckupManualDataChange(miniCheckupList);
                }
                if (!emotionList.isEmpty()) {
                    emotionList.toString();
                    this.listener.onEmotionManualDataChange(emotionList);
                }
                if (!fatigueList.isEmpty()) {
                    fatigueList.toString();
                    this.listener.onFatigueManualDataChange(fatigueList);
                }
                if (!skinConductanceList.isEmpty()) {
                    skinConductanceList.toString();
                    this.listener.onSkinConductanceManualDataChange(skinConductanceList);
                }
                // Sent after all non-empty lists, including when every list stayed empty.
                this.listener.onReadComplete();
            } catch (Exception e) {
                // Also catches the BufferUnderflowException, IllegalArgumentException and
                // IndexOutOfBoundsException raised by truncated or overlong segments during
                // decoding.
                this.listener.onReadFail();
            }
        }
    }

    /**
     * Reads the first four bytes as a little-endian signed int. {0x0A, 0x00, 0x00, 0x00} gives 10,
     * and a last byte of 0x80 or more gives a negative value. Fewer than four bytes throws
     * BufferUnderflowException.
     */
    private int readIntLE(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getInt();
    }

    /**
     * Keeps only the low 32 bits of value, least significant byte first. 258 becomes {0x02, 0x01,
     * 0x00, 0x00}, and any bits above 32 are dropped by the int cast.
     */
    private byte[] toLittleEndianBytes(long value) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt((int) value);
        return buffer.array();
    }

    /**
     * Joins the chunks in list order into one array. A write that throws is printed and that chunk
     * is left out, and an empty list gives an empty array.
     */
    private static byte[] concatChunks(List<byte[]> chunks) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (byte[] chunk : chunks) {
            try {
                baos.write(chunk);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return baos.toByteArray();
    }

    /**
     * Walks the joined stream one tag byte at a time. Tag 0xA0 is skipped by a one-byte length.
     * Tag 0xA1 carries one ignored byte, a data-type byte and a segment framed by a 4-byte length,
     * which goes to dispatchSegments. Any other byte is consumed alone, and the next byte is read
     * as a tag.
     */
    private void parseAllChunks() {
        byte[] allData = concatChunks(rawChunks);
        ByteBuffer buffer = ByteBuffer.wrap(allData).order(ByteOrder.LITTLE_ENDIAN);
        // Stops once the position reaches the end; a tag whose fields run past the end throws
        // BufferUnderflowException instead.
        while (buffer.position() < allData.length) {
            byte tag = buffer.get();
            switch (tag) {
                case (byte) 0xA0:
                    // skip the segment by its one-byte length
                    int length = buffer.get() & 0xFF;
                    // A length that runs past the end makes position() throw
                    // IllegalArgumentException, which ends decoding through parseNotifyData's
                    // catch.
                    buffer.position(buffer.position() + length);
                    break;
                case (byte) 0xA1:
                    // One byte between the 0xA1 tag and the data type is read and ignored.
                    buffer.get();
                    // The type selects the record parser in dispatchSegments, from 0 for blood
                    // pressure through 12 for skin conductance. It widens to int with its sign, so
                    // values of 0x80 and above match no parser.
                    byte dataType = buffer.get();
                    try {
                        byte[] data = readSegment(buffer, "0xA1", allData);
                        dispatchSegments(dataType, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Rethrown after printing, so the whole read fails instead of continuing
                        // on a buffer whose position may no longer sit on a tag.
                        throw e;
                    }
                    break;
            }
        }
    }

    /**
     * Walks the 0xB0 records inside one 0xA1 segment, each framed by a 4-byte length, and passes
     * every record to the parser chosen by type. Records of an unknown type are still consumed,
     * and bytes carrying other tags are skipped one at a time.
     */
    private void dispatchSegments(int type, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.position() < data.length) {
            byte tag = buffer.get();
            switch (tag) {
                case (byte) 0xB0:
                    // The record is cut out before the type check, so the buffer always moves past
                    // it, even when no parser matches.
                    byte[] info = readSegment(buffer, "0xB0", data);
                    if (type == 0) {
                        parseBloodPressure(info);
                    } else if (type == 1) {
                        parseHeartRate(info);
                    } else if (type == 2) {
                        parseBloodGlucose(info);
                    } else if (type == 3) {
                        parsePressure(info);
                    } else if (type == 4) {
                        parseBloodOxygen(info);
                    } else if (type == 5) {
                        parseBodyTemperature(info);
                    } else if (type == 6) {
                        parseMeto(info);
                    } else if (type == 7) {
                        parseHrv(info);
                    } else if (type == 8) {
                        parseBloodComponent(info);
                    } else if (type == 9) {
                        parseMiniCheckup(info);
                    } else if (type == 10) {
                        parseEmotion(info);
                    } else if (type == 11) {
                        parseFatigue(info);
                    } else if (type == 12) {
                        parseSkinConductance(info);
                    } else {
                        // Leaves the switch only; the loop continues with the next record.
                        break;
                    }
                default:
            }
        }
    }

    /**
     * Reads a 4-byte little-endian length, checks it against the bytes left in buffer, moves past
     * the content and returns a copy of it. The copy is taken from allData at the buffer's
     * position, so buffer must wrap allData starting at index 0. Example: a length of 5 read with
     * the position then at 10 returns bytes 10–14 and leaves the position at 15.
     */
    private byte[] readSegment(ByteBuffer buffer, String typeName, byte[] allData) {
        byte[] lenBytes = new byte[]{buffer.get(), buffer.get(), buffer.get(), buffer.get()};
        int len = readIntLE(lenBytes);
        int offset = buffer.position();
        // Rejects negative lengths, which come from a top length byte of 0x80 or more, and lengths
        // past the limit, before the position is moved.
        if (len < 0 || len > buffer.limit() - offset) {
            throw new IndexOutOfBoundsException(typeName + " length " + len + " exceeds remaining " + (buffer.limit() - offset));
        }
        buffer.position(offset + len);
        return copyBytes(allData, len, offset);
    }

    /**
     * Copies len bytes starting at offset, with bounds checks. Comparing len with data.length -
     * offset avoids the int overflow that offset + len could hit. A zero length returns an empty
     * array.
     */
    private byte[] copyBytes(byte[] data, int len, int offset) {
        if (len < 0 || offset < 0 || len > data.length - offset) {
            throw new IndexOutOfBoundsException("length " + len + " at offset " + offset);
        }
        byte[] dst = new byte[len];
        System.arraycopy(data, offset, dst, 0, len);
        return dst;
    }

    /**
     * Decodes one blood component record. Like every record parser here, it loops over one-byte
     * tags: 0xC0 skips a length byte and reads a 4-byte little-endian timestamp, 0xC1 skips a
     * length byte and reads an unsigned version, 0xC2 holds the values, and an unknown tag
     * consumes only itself.
     */
    private void parseBloodComponent(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        BloodComponentManualData bloodComponentData = new BloodComponentManualData();
        while (buffer.position() < data.length) {
            byte type = buffer.get();
            switch (type) {
                case (byte) 0xC0:
                    buffer.get();
                    byte[] time = new byte[]{buffer.get(), buffer.get(), buffer.get(), buffer.get()};
                    bloodComponentData.setTimeStamp(readIntLE(time));
                    break;
                case (byte) 0xC1:
                    buffer.get();
                    byte version = buffer.get();
                    bloodComponentData.setVersion(version & 0xFF);
                    break;
                case (byte) 0xC2:
                    buffer.get();
                    // Uric acid is scaled by tenths and the four lipid values by hundredths: a raw
                    // 4500 gives 450.0 and a raw 512 gives 5.12. Java evaluates the two get()
                    // calls left to right, so the first byte read is always the first argument.
                    float uricAcid = VpBleByteUtil
                            .twoByteToUnsignedInt2(buffer.get(), buffer.get()) / 10.0f;
                    float tCHO = VpBleByteUtil.twoByteToUnsignedInt2(buffer.get(), buffer.get()) / 100.0F;
                    float tAG = VpBleByteUtil.twoByteToUnsignedInt2(buffer.get(), buffer.get()) / 100.0F;
                    float hDL = VpBleByteUtil.twoByteToUnsignedInt2(buffer.get(), buffer.get()) / 100.0F;
                    float lDL = VpBleByteUtil.twoByteToUnsignedInt2(buffer.get(), buffer.get()) / 100.0F;
                    bloodComponentData.setUricAcid(uricAcid);
                    bloodComponentData.settCHO(tCHO);
                    bloodComponentData.settAG(tAG);
                    bloodComponentData.sethDL(hDL);
                    bloodComponentData.setlDL(lDL);
                    break;
                default:
                    break;
            }
        }
        // Added unconditionally, so a record that holds only a timestamp still produces an entry
        // with unset values.
        bloodComponentList.add(bloodComponentData);
    }

    /**
     * Decodes one blood glucose record. Tag 0xC2 carries a length byte and, when that length is 2,
     * a value stored low byte first. How the value splits into reading and risk depends on the
     * version already set, so 0xC1 must come before 0xC2 in the record.
     */
    private void parseBloodGlucose(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        BloodGlucoseManualData bloodGlucoseData = new BloodGlucoseManualData();
        while (buffer.position() < data.length) {
            byte type = buffer.get();
            switch (type) {
                case (byte) 0xC0:
                    buffer.get();
                    byte[] time = new byte[]{buffer.get(), buffer.get(), buffer.get(), buffer.get()};
                    bloodGlucoseData.setTimeStamp(readIntLE(time));
                    break;
                case (byte) 0xC1:
                    buffer.get();
                    byte version = buffer.get();
                    bloodGlucoseData.setVersion(version & 0xFF);
                    break;
                case (byte) 0xC2:
                    int item_size = buffer.get() & 0xFF;
                    // Other lengths leave the reading and risk unset, and only the length byte is
                    // consumed.
                    if (item_size == 2) {
                        byte low = buffer.get();
                        byte high = buffer.get();
                        int shortValue = HexUtil.toShortValue(high, low);
                        int bloodGlucoseRisk;
                        if (bloodGlucoseData.getVersion() == 1) {
                            // Version 1 packs the risk into the top three bits and the reading, in
                            // hundredths, into the low thirteen. Raw 0x2226 gives risk 1 and
                            // 0x0226 = 550, which is 5.50.
                            bloodGlucoseRisk = (shortValue & 57344) >> 13;
                            shortValue &= 8191;
                        } else {
                            // Other versions treat the whole value as hundredths and take the risk
                            // from its band, so 550 gives 5.50 with risk 1.
                            bloodGlucoseRisk = toRiskLevel(shortValue);
                        }
                        float bloodGlucoseValue = shortValue / 100.0f;
                        EBloodGlucoseRiskLevel bloodGlucoseRiskLevel = EBloodGlucoseRiskLevel
                                .fromValue(bloodGlucoseRisk);
                        bloodGlucoseData.setBloodGlucoseValue(bloodGlucoseValue);
                        bloodGlucoseData.setRisk(bloodGlucoseRiskLevel);
                    }
                    break;
                default:
                    break;
            }
        }
        bloodGlucoseList.add(bloodGlucoseData);
    }

    /**
     * Decodes one blood oxygen record. Tag 0xC2 is followed by a one-byte length and that many
     * readings, each kept as an unsigned int from 0 to 255.
     */
    private void parseBloodOxygen(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        BloodOxygenManualData bloodOxygenManualData = new BloodOxygenManualData();
        while (buffer.position() < data.length) {
            byte type = buffer.get();
            switch (type) {
                case (byte) 0xC0:
                    buffer.get();
                    byte[] time = new byte[]{buffer.get(), buffer.get(), buffer.get(), buffer.get()};
                    bloodOxygenManualData.setTimeStamp(readIntLE(time));
                    break;
                case (byte) 0xC1:
                    buffer.get();
                    byte version = buffer.get();
                    bloodOxygenManualData.setVersion(version & 0xFF);
                    break;
                case (byte) 0xC2:
                    int length = buffer.get() & 0xFF;
                    int offset = buffer.position();
                    // The position moves before the copy, so a length past the end throws
                    // IllegalArgumentException here rather than the IndexOutOfBoundsException from
                    // copyBytes.
                    buffer.position(offset + length);
                    byte[] bodyByte = copyBytes(data, length, offset);
                    int[] array = new int[bodyByte.length];
                    for (int i = 0; i < bodyByte.length; i++) {
                        array[i] = bodyByte[i] & 0xFF;
                    }
                    bloodOxygenManualData.setOxygen(array);
                    break;
                default:
                    break;
            }
        }
        bloodOxygenList.add(bloodOxygenManualData);
    }

    /**
     * Decodes one blood pressure record: 0xC2 holds the readings, 0xC3 the user's body data and
     * 0xC4 a length-framed raw measurement block. The record is added only when a nonzero systolic
     * value was set, so a record without 0xC2, or with systolic 0, is dropped.
     */
    private void parseBloodPressure(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        BloodPressureManualData bloodPressureManualData = new BloodPressureManualData();
        while (buffer.position() < data.length) {
            byte type = buffer.get();
            switch (type) {
                case (byte) 0xC0:
                    buffer.get();
                    byte[] time = new byte[]{buffer.get(), buffer.get(), buffer.get(), buffer.get()};
                    bloodPressureManualData.setTimeStamp(readIntLE(time));
                    break;
                case (byte) 0xC1:
                    buffer.get();
                    byte version = buffer.get();
                    bloodPressureManualData.setVersion(version & 0xFF);
                    break;
                case (byte) 0xC2:
                    // The length byte is ignored. The number of bytes read depends on the version
                    // already set, 8 for version 1 and 2 otherwise, so 0xC1 must come before 0xC2.
                    buffer.get();
                    if (bloodPressureManualData.getVersion() == 1) {
                        bloodPressureManualData.setMeasurementMode(buffer.get() & 0xFF);
                        bloodPressureManualData.setHeartRate(buffer.get() & 0xFF);
                        // Both two-byte pressures arrive low byte first and are passed as high,
                        // then low.
                        byte low = buffer.get();
                        byte high = buffer.get();
                        int systolic = VpBleByteUtil.twoByteToUnsignedInt(high, low);
                        bloodPressureManualData.setSystolic(systolic);
                        low = buffer.get();
                        high = buffer.get();
                        int diastolic = VpBleByteUtil.twoByteToUnsignedInt(high, low);
                        bloodPressureManualData.setDiastolic(diastolic);
                        bloodPressureManualData.setTestStatus(buffer.get() & 0xFF);
                        bloodPressureManualData.setResultCredibility(buffer.get() & 0xFF);
                    } else {
                        // Versions other than 1 give one unsigned byte per pressure, so the values
                        // cap at 255.
                        int systolic = buffer.get() & 0xFF;
                        int diastolic = buffer.get() & 0xFF;
                        bloodPressureManualData.setSystolic(systolic);
                        bloodPressureManualData.setDiastolic(diastolic);
                    }
                    break;
                case (byte) 0xC3:
                    buffer.get();
                    int height = buffer.get() & 0xFF;
                    int weight = buffer.get() & 0xFF;
                    int age = buffer.get() & 0xFF;
                    // Only the byte value 1 maps to male; every other value, 0 and 2 included, is
                    // stored as not male.
                    boolean male = (buffer.get() & 0xFF) == 1;
                    bloodPressureManualData.setHeight(height);
                    bloodPressureManualData.setWeight(weight);
                    bloodPressureManualData.setAge(age);
                    bloodPressureManualData.setMale(male);
                    break;
                case (byte) 0xC4:
                    byte[] info = null;
                    try {
                        // readSegment moves the buffer past the block before it is parsed, so a
                        // failure inside parseBloodPressureInfo is printed and the record keeps
                        // the fields set so far.
                        info = readSegment(buffer, "0xC4", data);
                        parseBloodPressureInfo(bloodPressureManualData, info);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
        // Logged at error level with the tag Test for every record, including records dropped
        // below.
        Log.e("Test", "time == " + bloodPressureManualData.getTestTime()
                + ",systolic == " + bloodPressureManualData.getSystolic());
        if (bloodPressureManualData.getSystolic() != 0)
            bloodPressureList.add(bloodPressureManualData);
    }

    /**
     * Reads the fixed layout of the raw block. Bytes 0–4 are single unsigned fields, bytes 5–6 the
     * MCU model, and bytes 7–10 and 11–14 two dotted version strings. After that come series sized
     * by testTime (T): T attitude bytes, T sport bytes, 50T four-byte pressure ADC values, 50T
     * four-byte PPG ADC values and three runs of 50T two-byte acceleration values. The block
     * therefore needs 15 + 702T bytes, so T = 2 needs 1419. A shorter block throws
     * ArrayIndexOutOfBoundsException, which the caller catches.
     */
    private void parseBloodPressureInfo(BloodPressureManualData bloodPressureManualData, byte[] info) {
        int index = 0;
        int testTime = info[index++] & 0xFF;
        bloodPressureManualData.setTestTime(testTime);
        int testFailTimeoutCount = info[index++] & 0xFF;
        bloodPressureManualData.setTestFailTimeoutCount(testFailTimeoutCount);
        int pumpModel = info[index++] & 0xFF;
        bloodPressureManualData.setPumpModel(pumpModel);
        int AFEModel = info[index++] & 0xFF;
        bloodPressureManualData.setAfeModel(AFEModel);
        int accelerationModel = info[index++] & 0xFF;
        bloodPressureManualData.setAccelerationModel(accelerationModel);
        // Byte 6 is passed as the high byte and byte 5 as the low byte, the same low-first order
        // used for the other two-byte fields.
        int mcuModel = VpBleByteUtil.twoByteToUnsignedInt(info[6], info[5]);
        bloodPressureManualData.setMcuModel(mcuModel);
        // The two version strings join entries 7–10 and 11–14 of this array with dots, so the
        // array must have at least 15 entries.
        String[] hexStrArr = VpBleByteUtil.byte2HexToStrArr(info);
        String algorithmVersion = hexStrArr[7] + "." + hexStrArr[8] + "." + hexStrArr[9] + "." + hexStrArr[10];
        bloodPressureManualData.setAlgorithmVersion(algorithmVersion);
        String swVersion = hexStrArr[11] + "." + hexStrArr[12] + "." + hexStrArr[13] + "." + hexStrArr[14];
        bloodPressureManualData.setSoftwareVersion(swVersion);
        // Series data starts at byte 15. The five reads above left index at 5, so it is set
        // directly.
        index = 14 + 1;

        int[] attitudeArr = new int[testTime];
        for (int i = index; i < index + testTime; i++) {
            attitudeArr[i - index] = info[i] & 0xFF;
        }
        index += testTime;
        bloodPressureManualData.setAttitudeArray(attitudeArr);

        int[] sportArr = new int[testTime];
        for (int i = index; i < index + testTime; i++) {
            sportArr[i - index] = info[i] & 0xFF;
        }
        index += testTime;
        bloodPressureManualData.setSportArray(sportArr);

        // There are 50 samples per unit of testTime, so a testTime of 0 gives an empty array for
        // every series.
        int[] pressureAdcArr = new int[testTime * 50];
        for (int i = 0; i < testTime * 50; i++) {
            byte one = info[index + i * 4];
            byte two = info[index + i * 4 + 1];
            byte three = info[index + i * 4 + 2];
            byte four = info[index + i * 4 + 3];
            // Each sample is a signed little-endian int; sample i starts at index + 4i.
            int score = readIntLE(new byte[]{one, two, three, four});
            pressureAdcArr[i] = score;
        }
        index += testTime * 50 * 4;
        bloodPressureManualData.setPressureAdcArray(pressureAdcArr);

        int[] ppgAdcArr = new int[testTime * 50];
        for (int i = 0; i < testTime * 50; i++) {
            byte one = info[index + i * 4];
            byte two = info[index + i * 4 + 1];
            byte three = info[index + i * 4 + 2];
            byte four = info[index + i * 4 + 3];
            int score = readIntLE(new byte[]{one, two, three, four});
            ppgAdcArr[i] = score;
        }
        index += testTime * 50 * 4;
        bloodPressureManualData.setPpgAdcArray(ppgAdcArr);
        int[] accelerationXArray = new int[testTime * 50];
        for (int i = 0; i < testTime * 50; i++) {
            // Each acceleration sample is two bytes at index + 2i, low byte first, passed as high
            // then low.
            accelerationXArray[i] = VpBleByteUtil.twoByteToUnsignedInt(info[index + i * 2 + 1], info[index + i * 2]);
        }
        index += testTime * 50 * 2;
        bloodPressureManualData.setAccelerationXArray(accelerationXArray);
        int[] accelerationYArray = new int[testTime * 50];
        for (int i = 0; i < testTime * 50; i++) {
            accelerationYArray[i] = VpBleByteUtil.twoByteToUnsignedInt(info[index + i * 2 + 1], info[index + i * 2]);
        }
        index += testTime * 50 * 2;
        bloodPressureManualData.setAccelerationYArray(accelerationYArray);
        int[] accelerationZArray = new int[testTime * 50];
        for (int i = 0; i < testTime * 50; i++) {
            accelerationZArray[i] = VpBleByteUtil.twoByteToUnsignedInt(info[index + i * 2 + 1], info[index + i * 2]);
        }
        // The Z run comes last, so index is not advanced after it, and any bytes past it are
        // ignored.
        bloodPressureManualData.setAccelerationZArray(accelerationZArray);
    }

    /**
     * Decodes one body temperature record. Tag 0xC2 skips its length byte and reads a base value
     * and a body value, each two bytes in tenths.
     */
    private void parseBodyTemperature(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        BodyTemperatureManualData bodyTemperatureManualData = new BodyTemperatureManualData();
        while (buffer.position() < data.length) {
            byte type = buffer.get();
            switch (type) {
                case (byte) 0xC0:
                    buffer.get();
                    byte[] time = new byte[]{buffer.get(), buffer.get(), buffer.get(), buffer.get()};
                    bodyTemperatureManualData.setTimeStamp(readIntLE(time));
                    break;
                case (byte) 0xC1:
                    buffer.get();
                    byte version = buffer.get();
                    bodyTemperatureManualData.setVersion(version & 0xFF);
                    break;
                case (byte) 0xC2:
                    buffer.get();
                    int tempBase = VpBleByteUtil.twoByteToUnsignedInt2(buffer.get(), buffer.get());
                    int tempBody = VpBleByteUtil.twoByteToUnsignedInt2(buffer.get(), buffer.get());
                    // The tenths are turned into a string and rounded to one decimal by
                    // FloatUtil.roundFloat, so a raw 365 gives 36.5.
                    float baseTemperature = FloatUtil.roundFloat(String.valueOf(tempBase * 1.0f / 10), 1);
                    float temperature = FloatUtil.roundFloat(String.valueOf(tempBody * 1.0f / 10), 1);
                    bodyTemperatureManualData.setBaseTemperature(baseTemperature);
                    bodyTemperatureManualData.setTemperature(temperature);
                    break;
                default:
                    break;
            }
        }
        bodyTemperatureList.add(bodyTemperatureManualData);
    }

    /**
     * Decodes one emotion record. Tag 0xC2 skips its length byte and converts one byte with
     * convertByteToSignInt instead of masking it as the other single-byte fields are.
     */
    private void parseEmotion(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        EmotionManualData emotionManualData = new EmotionManualData();
        while (buffer.position() < data.length) {
            byte type = buffer.get();
            switch (type) {
                case (byte) 0xC0:
                    buffer.get();
                    byte[] time = new byte[]{buffer.get(), buffer.get(), buffer.get(), buffer.get()};
                    emotionManualData.setTimeStamp(readIntLE(time));
                    break;
                case (byte) 0xC1:
                    buffer.get();
                    byte version = buffer.get();
                    emotionManualData.setVersion(version & 0xFF);
                    break;
                case (byte) 0xC2:
                    buffer.get();
                    int emotion = VpBleByteUtil.convertByteToSignInt(buffer.get());
                    emotionManualData.setEmotion(emotion);
                    break;
                default:
                    break;
            }
        }
        emotionList.add(emotionManualData);
    }

    /**
     * Decodes one fatigue record. Tag 0xC2 skips its length byte and passes the raw byte to
     * setFatigue without the & 0xFF mask used elsewhere.
     */
    private void parseFatigue(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        FatigueManualData fatigueManualData = new FatigueManualData();
        while (buffer.position() < data.length) {
            byte type = buffer.get();
            switch (type) {
                case (byte) 0xC0:
                    buffer.get();
                    byte[] time = new byte[]{buffer.get(), buffer.get(), buffer.get(), buffer.get()};
                    fatigueManualData.setTimeStamp(readIntLE(time));
                    break;
                case (byte) 0xC1:
                    buffer.get();
                    byte version = buffer.get();
                    fatigueManualData.setVersion(version & 0xFF);
                    break;
                case (byte) 0xC2:
                    buffer.get();
                    fatigueManualData.setFatigue(buffer.get());
                    break;
                default:
                    break;
            }
        }
        fatigueList.add(fatigueManualData);
    }

    /**
     * Decodes one pressure record. Tag 0xC2 skips its length byte and keeps one unsigned byte,
     * from 0 to 255.
     */
    private void parsePressure(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        PressureManualData pressureManualData = new PressureManualData();
        while (buffer.position() < data.length) {
            byte type = buffer.get();
            switch (type) {
                case (byte) 0xC0:
                    buffer.get();
                    byte[] time = new byte[]{buffer.get(), buffer.get(), buffer.get(), buffer.get()};
                    pressureManualData.setTimeStamp(readIntLE(time));
                    break;
                case (byte) 0xC1:
                    buffer.get();
                    byte version = buffer.get();
                    pressureManualData.setVersion(version & 0xFF);
                    break;
                case (byte) 0xC2:
                    buffer.get();
                    int pressure = buffer.get() & 0xFF;
                    pressureManualData.setPressure(pressure);
                    break;
                default:
                    break;
            }
        }
        pressureList.add(pressureManualData);
    }

    /**
     * Decodes one heart rate record. Tag 0xC2 holds a one-byte length and that many unsigned
     * readings. The record is added only when a non-empty rate array was set, so a missing or
     * zero-length 0xC2 drops it.
     */
    private void parseHeartRate(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        HeartRateManualData heartRateManualData = new HeartRateManualData();
        while (buffer.position() < data.length) {
            byte type = buffer.get();
            switch (type) {
                case (byte) 0xC0:
                    buffer.get();
                    byte[] time = new byte[]{buffer.get(), buffer.get(), buffer.get(), buffer.get()};
                    heartRateManualData.setTimeStamp(readIntLE(time));
                    break;
                case (byte) 0xC1:
                    buffer.get();
                    byte version = buffer.get();
                    heartRateManualData.setVersion(version & 0xFF);
                    break;
                case (byte) 0xC2:
                    int length = buffer.get() & 0xFF;
                    int offset = buffer.position();
                    // Moving the position first makes a length past the end throw
                    // IllegalArgumentException before copyBytes runs.
                    buffer.position(offset + length);
                    byte[] bodyByte = copyBytes(data, length, offset);
                    int[] array = new int[bodyByte.length];
                    for (int i = 0; i < bodyByte.length; i++) {
                        array[i] = bodyByte[i] & 0xFF;
                    }
                    heartRateManualData.setRate(array);
                    break;
                default:
                    break;
            }
        }
        if (heartRateManualData.getRate() != null && heartRateManualData.getRate().length != 0)
            heartRateList.add(heartRateManualData);
    }

    /**
     * Decodes one meto record. Tag 0xC2 skips its length byte and keeps one unsigned byte.
     */
    private void parseMeto(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        MetoManualData metoManualData = new MetoManualData();
        while (buffer.position() < data.length) {
            byte type = buffer.get();
            switch (type) {
                case (byte) 0xC0:
                    buffer.get();
                    byte[] time = new byte[]{buffer.get(), buffer.get(), buffer.get(), buffer.get()};
                    metoManualData.setTimeStamp(readIntLE(time));
                    break;
                case (byte) 0xC1:
                    buffer.get();
                    byte version = buffer.get();
                    metoManualData.setVersion(version & 0xFF);
                    break;
                case (byte) 0xC2:
                    buffer.get();
                    int meto = buffer.get() & 0xFF;
                    metoManualData.setMeto(meto);
                    break;
                default:
                    break;
            }
        }
        metoList.add(metoManualData);
    }

    /**
     * Decodes one HRV record. Tag 0xC2 holds a one-byte length and that many unsigned readings,
     * and the record is added even when no readings are present.
     */
    private void parseHrv(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        HrvManualData hrvManualData = new HrvManualData();
        while (buffer.position() < data.length) {
            byte type = buffer.get();
            switch (type) {
                case (byte) 0xC0:
                    buffer.get();
                    byte[] time = new byte[]{buffer.get(), buffer.get(), buffer.get(), buffer.get()};
                    hrvManualData.setTimeStamp(readIntLE(time));
                    break;
                case (byte) 0xC1:
                    buffer.get();
                    byte version = buffer.get();
                    hrvManualData.setVersion(version & 0xFF);
                    break;
                case (byte) 0xC2:
                    int length = buffer.get() & 0xFF;
                    int offset = buffer.position();
                    buffer.position(offset + length);
                    byte[] bodyByte = copyBytes(data, length, offset);
                    int[] array = new int[bodyByte.length];
                    for (int i = 0; i < bodyByte.length; i++) {
                        array[i] = bodyByte[i] & 0xFF;
                    }
                    hrvManualData.setHrv(array);
                    break;
                default:
                    break;
            }
        }
        hrvList.add(hrvManualData);
    }

    /**
     * Decodes one mini checkup record. The 0xC1 byte sets both version and type, and the type
     * chooses the 0xC2 layout: type 2 holds a nested entry list read by parseMiniCheckupInfo, and
     * any other type holds a fixed sequence of fields. 0xC1 must therefore come before 0xC2 for
     * the type to apply.
     */
    private void parseMiniCheckup(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        MiniCheckupManualData checkupManualData = new MiniCheckupManualData();
        while (buffer.position() < data.length) {
            byte type = buffer.get();
            switch (type) {
                case (byte) 0xC0:
                    buffer.get();
                    byte[] time = new byte[]{buffer.get(), buffer.get(), buffer.get(), buffer.get()};
                    checkupManualData.setTimeStamp(readIntLE(time));
                    break;
                case (byte) 0xC1:
                    buffer.get();
                    int version = buffer.get() & 0xFF;
                    checkupManualData.setVersion(version);
                    checkupManualData.setType(version);
                    break;
                case (byte) 0xC2:
                    int length = buffer.get() & 0xFF;
                    if (checkupManualData.getType() == 2) {
                        int offset = buffer.position();
                        byte[] bytes = copyBytes(data, length, offset);
                        // The nested bytes are copied and the buffer moved past all of them, so
                        // the nested parser cannot shift this loop's position.
                        buffer.position(offset + length);
                        parseMiniCheckupInfo(bytes, checkupManualData);
                    } else {
                        // Fixed layout: heart, oxygen, pressure, emotion and fatigue at one byte
                        // each, glucose at two, base and body temperature at two each, then high
                        // and low values at one each, 13 bytes in all. Type 1 appends HRV and ID
                        // when the length is at least 15.
                        int heart = buffer.get() & 0xFF;
                        checkupManualData.setHeart(heart);
                        int oxygen = buffer.get() & 0xFF;
                        checkupManualData.setOxygen(oxygen);
                        int pressure = buffer.get() & 0xFF;
                        checkupManualData.setPressure(pressure);
                        int emotion = VpBleByteUtil.convertByteToSignInt(buffer.get());
                        checkupManualData.setEmotion(emotion);
                        int fatigue = buffer.get() & 0xFF;
                        checkupManualData.setFatigue(fatigue);
                        byte[] bloodGlucoseArr = new byte[2];
                        bloodGlucoseArr[0] = buffer.get();
                        bloodGlucoseArr[1] = buffer.get();
                        // Glucose arrives low byte first. Unlike parseBloodGlucose, the split into
                        // reading and risk here follows the stored blood glucose tag, not the
                        // record version.
                        int shortValue = HexUtil.toShortValue(bloodGlucoseArr[1], bloodGlucoseArr[0]);
                        int bloodGlucoseRisk;
                        // Reads shared preferences through VPOperateManager.mContext, so that
                        // context must be set before decoding. Tag 5 takes the top three bits as
                        // the risk and the low thirteen as hundredths, so raw 0x2226 gives risk 1
                        // and 5.50.
                        if (VpSpGetUtil.getVpSpVariInstance(VPOperateManager.mContext).getBloodGlucoseTag() == 5) {
                            bloodGlucoseRisk = (shortValue & 57344) >> 13;
                            shortValue &= 8191;
                        } else {
                            // Any other tag treats the whole value as hundredths with a banded
                            // risk, so 1200 gives 12.00 and risk 3.
                            bloodGlucoseRisk = toRiskLevel(shortValue);
                        }
                        float bloodGlucose = shortValue / 100.0f;
                        checkupManualData.setBloodGlucose(bloodGlucose);
                        checkupManualData.setBloodGlucoseRisk(bloodGlucoseRisk);
                        int tempBase = VpBleByteUtil.twoByteToUnsignedInt2(buffer.get(), buffer.get());
                        int tempBody = VpBleByteUtil.twoByteToUnsignedInt2(buffer.get(), buffer.get());
                        float baseTemperature = FloatUtil.roundFloat(String.valueOf(tempBase * 1.0f / 10), 1);
                        float temperature = FloatUtil.roundFloat(String.valueOf(tempBody * 1.0f / 10), 1);
                        checkupManualData.setBaseTemperature(baseTemperature);
                        checkupManualData.setTemperature(temperature);
                        checkupManualData.setHighValue(buffer.get() & 0xFF);
                        checkupManualData.setLowValue(buffer.get() & 0xFF);
                        if (checkupManualData.getType() == 1) {
                            // 15 is the 13 fixed bytes plus HRV and ID; a shorter type 1 value
                            // leaves both unset.
                            if (length >= 15) {
                                checkupManualData.setHrv(buffer.get() & 0xFF);
                                checkupManualData.setId(buffer.get() & 0xFF);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        miniCheckupList.add(checkupManualData);
    }

    /**
     * Walks a nested list of entries, each with a one-byte type and a one-byte length. It stops
     * when fewer than two bytes remain or a length runs past the end. Each value is copied before
     * dispatch, so a value too short for its type is skipped by that type's length check without
     * moving the buffer off the next entry. Gender, age, height and weight from 0xD0 are kept in
     * locals and passed to the body composition in 0xDD, so 0xD0 must come first or zeros are
     * used.
     */
    private void parseMiniCheckupInfo(byte[] bytes, MiniCheckupManualData info) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int gender = 0, age = 0, height = 0, weight = 0;
        while (buffer.remaining() >= 2) {
            int type = buffer.get() & 0xFF;
            int length = buffer.get() & 0xFF;
            // A truncated last entry ends the walk, and entries already read keep their values.
            if (length > buffer.remaining()) break;
            int offset = buffer.position();
            byte[] value = copyBytes(bytes, length, offset);

            buffer.position(offset + length);
            switch (type) {
                case 0xD0:
                    if (value.length >= 4) {
                        gender = value[0] & 0xFF;
                        age = value[1] & 0xFF;
                        height = value[2] & 0xFF;
                        weight = value[3] & 0xFF;
                        MiniCheckupBasePersonalInfo personalInfo = new MiniCheckupBasePersonalInfo();
                        personalInfo.setGender(gender);
                        personalInfo.setAge(age);
                        personalInfo.setHeight(height);
                        personalInfo.setWeight(weight);
                        info.setBasePersonalInfo(personalInfo);
                    }
                    break;
                case 0xD1:
                    if (value.length >= 1) {
                        info.setHeart(value[0] & 0xFF);
                    }
                    break;
                case 0xD2:
                    if (value.length >= 1) {
                        info.setOxygen(value[0] & 0xFF);
                    }
                    break;
                case 0xD3: {
                    if (value.length >= 4) {
                        // Both pressure entries also set the record's high and low values, so when
                        // 0xD3 and 0xD4 are both present, the later one wins.
                        int high = HexUtil.toUnsignedShort(value[1], value[0]);
                        int low = HexUtil.toUnsignedShort(value[3], value[2]);
                        MiniCheckupBPPhotoelectric photoelectric = new MiniCheckupBPPhotoelectric();
                        photoelectric.setSystolicBloodPressure(high);
                        photoelectric.setDiastolicBloodPressure(low);
                        info.setBpPhotoelectric(photoelectric);
                        info.setHighValue(high);
                        info.setLowValue(low);
                    }
                }
                break;
                case 0xD4: {
                    if (value.length >= 4) {
                        int high = HexUtil.toUnsignedShort(value[1], value[0]);
                        int low = HexUtil.toUnsignedShort(value[3], value[2]);
                        MiniCheckupBPAirPump airPump = new MiniCheckupBPAirPump();
                        airPump.setSystolicBloodPressure(high);
                        airPump.setDiastolicBloodPressure(low);
                        info.setBpAirPump(airPump);
                        info.setHighValue(high);
                        info.setLowValue(low);
                    }
                }
                break;
                case 0xD5:
                    if (value.length >= 3) {
                        int glucoseType = value[0] & 0xFF;
                        // A glucose type byte is followed by a value stored low byte first. Its
                        // low thirteen bits are hundredths and its top three the risk, so raw
                        // 0x2226 gives 5.50 with risk 1.
                        int raw = HexUtil.toUnsignedShort(value[2], value[1]);
                        info.setBloodGlucoseType(glucoseType);
                        info.setBloodGlucose((raw & 0x1FFF) / 100.0f);
                        info.setBloodGlucoseRisk((raw & 0xE000) >> 13);
                    }
                    break;
                case 0xD6:
                    if (value.length >= 4) {
                        // Tenths rounded to one decimal, as in parseBodyTemperature.
                        int baseTemp = HexUtil.toUnsignedShort(value[1], value[0]);
                        int bodyTemp = HexUtil.toUnsignedShort(value[3], value[2]);
                        float baseTemperature = FloatUtil.roundFloat(String.valueOf(baseTemp * 1.0f / 10), 1);
                        float temperature = FloatUtil.roundFloat(String.valueOf(bodyTemp * 1.0f / 10), 1);
                        info.setBaseTemperature(baseTemperature);
                        info.setTemperature(temperature);
                    }
                    break;
                case 0xD7:
                    if (value.length >= 1) {
                        info.setPressure(value[0] & 0xFF);
                    }
                    break;
                case 0xD8:
                    if (value.length >= 1) {
                        info.setEmotion(VpBleByteUtil.convertByteToSignInt(value[0]));
                    }
                    break;
                case 0xD9:
                    if (value.length >= 1) {
                        info.setFatigue(value[0] & 0xFF);
                    }
                    break;
                case 0xDA:
                    if (value.length >= 1) {
                        info.setHrv(value[0] & 0xFF);
                    }
                    break;
                case 0xDB:
                    if (value.length >= 6) {
                        MiniCheckupSkinElectricity skinElectricity = new MiniCheckupSkinElectricity();
                        skinElectricity.setEmotion(VpBleByteUtil.convertByteToSignInt(value[0]));
                        skinElectricity.setSkinMoistureContent(value[1] & 0xFF);
                        skinElectricity.setDepressionRisk(value[2] & 0xFF);
                        skinElectricity.setSympatheticActivity(value[3] & 0xFF);
                        // Two bytes, low byte first. Bytes 0–3 are single-byte fields, with byte 0
                        // converted by convertByteToSignInt.
                        int hormoneLevel = HexUtil.toUnsignedShort(value[5], value[4]);
                        skinElectricity.setCortisolConcentration(hormoneLevel);
                        info.setSkinElectricity(skinElectricity);
                    }
                    break;
                case 0xDC:
                    if (value.length >= 10) {
                        MiniCheckupBloodComponent bloodComponent = new MiniCheckupBloodComponent();
                        // Same scaling as parseBloodComponent: tenths for the first value and
                        // hundredths for the other four.
                        float uricAcid = HexUtil.toUnsignedShort(value[1], value[0]) / 10.0f;
                        float tCHO = HexUtil.toUnsignedShort(value[3], value[2]) / 100.0f;
                        float tAG = HexUtil.toUnsignedShort(value[5], value[4]) / 100.0f;
                        float hDL = HexUtil.toUnsignedShort(value[7], value[6]) / 100.0f;
                        float lDL = HexUtil.toUnsignedShort(value[9], value[8]) / 100.0f;
                        bloodComponent.setUricAcid(uricAcid);
                        bloodComponent.settCHO(tCHO);
                        bloodComponent.settAG(tAG);
                        bloodComponent.sethDL(hDL);
                        bloodComponent.setlDL(lDL);
                        info.setBloodComponent(bloodComponent);
                    }
                    break;
                case 0xDD:
                    // a single byte carries HRV, longer values carry the body composition
                    if (value.length == 1) {
                        info.setHrv(value[0] & 0xFF);
                        break;
                    }
                    // The personal-info values seen so far are passed in; they stay 0 if 0xD0 came
                    // later or was missing.
                    parseBodyComponent(value, info, gender, age, height, weight);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the body composition from fourteen two-byte values, each low byte first and scaled by
     * tenths, plus the personal info passed in. A value shorter than 28 bytes is ignored, and
     * bytes past 28 are not read. A pair 0xE8, 0x01, which is 488, gives 48.8.
     */
    private void parseBodyComponent(byte[] value, MiniCheckupManualData info, int gender, int age, int height, int weight) {
        if (value.length < 28) {
            return;
        }
        MiniCheckupBodyComponent bodyComponent = new MiniCheckupBodyComponent(gender, age, height, weight,
                HexUtil.toUnsignedShort(value[1],value[0]) / 10.0f,
                HexUtil.toUnsignedShort(value[3],value[2]) / 10.0f,
                HexUtil.toUnsignedShort(value[5],value[4]) / 10.0f,
                HexUtil.toUnsignedShort(value[7],value[6]) / 10.0f,
                HexUtil.toUnsignedShort(value[9],value[8]) / 10.0f,
                HexUtil.toUnsignedShort(value[11],value[10]) / 10.0f,
                HexUtil.toUnsignedShort(value[13],value[12]) / 10.0f,
                HexUtil.toUnsignedShort(value[15],value[14]) / 10.0f,
                HexUtil.toUnsignedShort(value[17],value[16]) / 10.0f,
                HexUtil.toUnsignedShort(value[19],value[18]) / 10.0f,
                HexUtil.toUnsignedShort(value[21],value[20]) / 10.0f,
                HexUtil.toUnsignedShort(value[23],value[22]) / 10.0f,
                HexUtil.toUnsignedShort(value[25],value[24]) / 10.0f,
                HexUtil.toUnsignedShort(value[27],value[26]) / 10.0f);
        info.setBodyComponent(bodyComponent);
    }

    /**
     * Decodes one skin conductance record. Tag 0xC2 skips its length byte and reads six value
     * bytes: an emotion level through convertByteToSignInt, three unsigned bytes and a two-byte
     * cortisol value.
     */
    private void parseSkinConductance(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        SkinConductanceManualData skinConductanceManualData = new SkinConductanceManualData();
        while (buffer.position() < data.length) {
            byte type = buffer.get();
            switch (type) {
                case (byte) 0xC0:
                    buffer.get();
                    byte[] time = new byte[]{buffer.get(), buffer.get(), buffer.get(), buffer.get()};
                    skinConductanceManualData.setTimeStamp(readIntLE(time));
                    break;
                case (byte) 0xC1:
                    buffer.get();
                    int version = buffer.get() & 0xFF;
                    skinConductanceManualData.setVersion(version);
                    break;
                case (byte) 0xC2:
                    buffer.get();
                    int emotionLevel = VpBleByteUtil.convertByteToSignInt(buffer.get());
                    skinConductanceManualData.setEmotionLevel(emotionLevel);
                    int skinMoisture = buffer.get() & 0xFF;
                    skinConductanceManualData.setSkinMoisture(skinMoisture);
                    int depressionRisk = buffer.get() & 0xFF;
                    skinConductanceManualData.setDepressionRisk(depressionRisk);
                    int snsActivation = buffer.get() & 0xFF;
                    skinConductanceManualData.setSnsActivation(snsActivation);
                    int cortisolValue = VpBleByteUtil.twoByteToUnsignedInt2(buffer.get(), buffer.get());
                    skinConductanceManualData.setCortisolValue(cortisolValue);
                    break;
                default:
                    break;
            }
        }
        skinConductanceList.add(skinConductanceManualData);
    }

    /**
     * Maps a glucose value in hundredths to a band: 300–700 gives 1, 701–1100 gives 2 and
     * 1101–1500 gives 3. Anything below 300 or above 1500 gives 0, so 550 gives 1 and 1600 gives
     * 0.
     */
    private int toRiskLevel(int value) {
        int riskLevel = 0;
        if (value >= 300 && value <= 700) riskLevel = 1;
        if (value > 700 && value <= 1100) riskLevel = 2;
        if (value > 1100 && value <= 1500) riskLevel = 3;
        return riskLevel;
    }

    /**
     * Starts a new transfer: the parent call runs first, then every chunk and result list is
     * cleared, and a 20-byte request is sent. packetCount and lastPacketIndex are not reset here;
     * packet 0 of the reply sets them.
     */
    @Override
    public void requestManualData(BluetoothClient mClient, String mAddress, BleWriteResponse mBleWriteResponse, long time, List data, List config) {
        super.requestManualData(mClient, mAddress, mBleWriteResponse, time, data, config);

        // Clears data left from an earlier transfer, which would otherwise be joined in front of
        // the new packets.
        rawChunks.clear();
        bloodPressureList.clear();
        heartRateList.clear();
        bloodGlucoseList.clear();
        bloodOxygenList.clear();
        bodyTemperatureList.clear();
        pressureList.clear();
        metoList.clear();
        hrvList.clear();
        bloodComponentList.clear();
        miniCheckupList.clear();
        emotionList.clear();
        fatigueList.clear();
        skinConductanceList.clear();

        // Layout: a fixed two-byte header, the time at bytes 2–5, four bytes derived from data at
        // 6–9 and four derived from config at 10–13. Bytes 14–19 stay 0.
        byte[] lastestBytes = new byte[20];
        lastestBytes[0] = (byte) 0xDE;
        lastestBytes[1] = (byte) 0x02;
        // Only the low 32 bits of time are sent, least significant byte first.
        byte[] timeArray = toLittleEndianBytes(time);
        lastestBytes[2] = timeArray[0];
        lastestBytes[3] = timeArray[1];
        lastestBytes[4] = timeArray[2];
        lastestBytes[5] = timeArray[3];
        // toByteArray must return at least four bytes, and only the first four are copied; the
        // same holds for the config array below.
        byte[] typeArray = DeviceManualDataType.Companion.toByteArray(data);
        lastestBytes[6] = typeArray[0];
        lastestBytes[7] = typeArray[1];
        lastestBytes[8] = typeArray[2];
        lastestBytes[9] = typeArray[3];
        byte[] configArray = DeviceManualDataType.Companion.toByteArray(config);
        lastestBytes[10] = configArray[0];
        lastestBytes[11] = configArray[1];
        lastestBytes[12] = configArray[2];
        lastestBytes[13] = configArray[3];

        String hexForShow = VpBleByteUtil.byte2HexForShow(lastestBytes);
        // Sent after the clears, so packets handled by parseNotifyData from this point on start
        // from empty buffers.
        super.send(lastestBytes, mClient, mAddress, mBleWriteResponse);
    }
}
