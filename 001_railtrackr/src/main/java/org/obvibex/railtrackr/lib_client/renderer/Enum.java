/*
 * Groups the diagonal segment kinds and font roles passed to the drawing tools.
 */
package org.obvibex.railtrackr.lib_client.renderer;

public final class Enum {
    public enum DiagSegType {
        UR, UL, DR, DL
    }

    public enum Font {
        TRAIN_ID,
        SIGNAL,
        POINT_NAME,
        OVERLAY,
        LABEL
    }
}
