package com.evmero.protocol.model.datas;

/**
 * How the band shows an AI dial preview: the preview's resolution and corner radius.
 */
public class AIDeviceConfigBean {
    private final int previewResolutionW;
    private final int previewResolutionH;
    private final int previewAngleRadius;

    public AIDeviceConfigBean(int previewResolutionW, int previewResolutionH, int previewAngleRadius) {
        this.previewResolutionW = previewResolutionW;
        this.previewResolutionH = previewResolutionH;
        this.previewAngleRadius = previewAngleRadius;
    }

    /** A preview needs a size; the radius may be 0. */
    public boolean isValid() {
        return previewResolutionW > 0 && previewResolutionH > 0 && previewAngleRadius >= 0;
    }

    public int getPreviewResolutionW() {
        return previewResolutionW;
    }

    public int getPreviewResolutionH() {
        return previewResolutionH;
    }

    public int getPreviewAngleRadius() {
        return previewAngleRadius;
    }

    @Override
    public String toString() {
        return "AIDeviceConfigBean(" + previewResolutionW + "x" + previewResolutionH + ", radius=" + previewAngleRadius + ")";
    }
}
