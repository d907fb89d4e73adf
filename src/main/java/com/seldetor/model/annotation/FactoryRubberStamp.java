/*
 * Maps rubber-stamp names to a fixed set of stamp kinds, and gives each kind a display label and a
 * base size. getRubberStamp turns a stored name into a Stamp. getNameStamp gives that stamp's
 * label, and getPointStamp gives its unscaled width and height. getRectRubberStamp and
 * getScaleStamp build on that size to place a stamp centered on a point or to give its aspect
 * ratio. All methods are static and keep no state.
 */
package com.seldetor.model.annotation;

import android.graphics.PointF;
import android.graphics.RectF;

public class FactoryRubberStamp {
    /**
     * Accepts the enum constant name with or without a leading "#", so "SBDraft" and "#SBDraft"
     * both give SBDraft. Matching is case-sensitive, and any other string, including a label such
     * as "DRAFT", falls back to Custom. A null name throws NullPointerException at the first
     * equals call.
     */
    public static Stamp getRubberStamp(String name) {
        for (Stamp stamp : Stamp.values()) {
            if (name.equals(stamp.toString()) || name.equals("#" + stamp.toString())) {
                return stamp;
            }
        }

        return Stamp.Custom;
    }

    /**
     * The constant's equals is called rather than the argument's, so a null stamp gives false
     * instead of throwing.
     */
    public static boolean isDConfidential(Stamp stamp) {
        return Stamp.DConfidential.equals(stamp);
    }

    public static boolean isDRevised(Stamp stamp) {
        return Stamp.DRevised.equals(stamp);
    }

    /**
     * Custom is what getRubberStamp returns for any unknown name, and it has no case of its own in
     * getNameStamp or getPointStamp.
     */
    public enum Stamp {
        // Business Approved Stamps:
        SBApproved,
        SBNotApproved,
        SBDraft,
        SBFinal,
        SBCompleted,
        SBConfidential,
        SBForPublicRelease,
        SBNotForPublicRelease,
        SBForComment,
        SBVoid,
        SBPreliminaryResults,
        SBInformationOnly,

        // Signing Here Stamps:
        SHWitness,
        SHInitialHere,
        SHSignHere,

        // Dynamic Approved Stamps:
        DRevised,
        DReceived,
        DConfidential,
        DReviewed,
        DApproved,
        Custom,
    }

    /**
     * Labels are not unique: SBApproved and DApproved both give "APPROVED", and SBConfidential and
     * DConfidential both give "CONFIDENTIAL", so a label cannot be mapped back to a single kind.
     */
    public static String getNameStamp(Stamp stamp) {
        switch (stamp) {
            case SBApproved:
                return "APPROVED";
            case SBNotApproved:
                return "NOT APPROVED";
            case SBDraft:
                return "DRAFT";
            case SBFinal:
                return "FINAL";
            case SBCompleted:
                return "COMPLETED";
            case SBConfidential:
                return "CONFIDENTIAL";
            case SBForPublicRelease:
                return "FOR PUBLIC RELEASE";
            case SBNotForPublicRelease:
                return "NOT FOR PUBLIC RELEASE";
            case SBVoid:
                return "VOID";
            case SBForComment:
                return "FOR COMMENT";
            case SBPreliminaryResults:
                return "PRELIMINARY RESULTS";
            case SBInformationOnly:
                return "INFORMATION ONLY";
            case SHWitness:
                return "WITNESS";
            case SHInitialHere:
                return "INITIAL HERE";
            case SHSignHere:
                return "SIGN HERE";
            case DRevised:
                return "REVISED";
            case DReceived:
                return "RECEIVED";
            case DConfidential:
                return "CONFIDENTIAL";
            case DReviewed:
                return "REVIEWED";
            case DApproved:
                return "APPROVED";
            default:
                // Reached only by Custom, which returns its constant name "Custom".
                return stamp.toString();
        }
    }

    public static PointF getPointStamp(Stamp stamp) {
        // Custom has no case below, so it keeps these zeros and yields a 0 x 0 size.
        float width = 0;
        float height = 0;
        switch (stamp) {
            case SBApproved:
                width = 192.35283f;
                height = 58.23645f;
                break;
            case SBNotApproved:
                width = 257.2024f;
                height = 58.23529f;
                break;
            case SBDraft:
                width = 113.11f;
                height = 58.52704f;
                break;
            case SBFinal:
                width = 115.05649f;
                height = 58.52704f;
                break;
            case SBCompleted:
                width = 206.9118f;
                height = 58.23529f;
                break;
            case SBConfidential:
                width = 246.6146f;
                height = 58.235f;
                break;
            case SBForPublicRelease:
                width = 341.21887f;
                height = 58.296448f;
                break;
            case SBNotForPublicRelease:
                width = 407.10117f;
                height = 58.29767f;
                break;
            case SBVoid:
                width = 107.1f;
                height = 58.52588f;
                break;
            case SBForComment:
                width = 249.2608f;
                height = 58.23651f;
                break;
            case SBPreliminaryResults:
                width = 357.68945f;
                height = 58.296448f;
                break;
            case SBInformationOnly:
                width = 323.53024f;
                height = 58.297607f;
                break;
            case SHWitness:
                width = 117.28765f;
                height = 35.69055f;
                break;
            case SHInitialHere:
                width = 117.28708f;
                height = 35.69055f;
                break;
            case SHSignHere:
                width = 117.287f;
                height = 35.69055f;
                break;
            case DRevised:
                width = 149.96497f;
                height = 65.7f;
                break;
            case DReceived:
                width = 300.7506f;
                height = 64.83411f;
                break;
            case DConfidential:
                width = 210.0918f;
                height = 67.17291f;
                break;
            case DReviewed:
                width = 300.7506f;
                height = 64.83411f;
                break;
            case DApproved:
                width = 300.7494f;
                height = 63.32483f;
                break;
        }
        return new PointF(width, height);
    }

    /**
     * Builds a rectangle of the base size times scale, centered on point. For example, SBDraft at
     * scale 2 around (300, 400) has half-width 113.11 and half-height 58.52704. That gives left
     * 186.89, top 341.47296, right 413.11 and bottom 458.52704. For Custom the rectangle collapses
     * to the point itself.
     */
    public static RectF getRectRubberStamp(Stamp stamp, PointF point, float scale) {
        PointF pointF = getPointStamp(stamp);
        float w = pointF.x * scale;
        float h = pointF.y * scale;
        w = w / 2;
        h = h / 2;
        return new RectF(point.x - w,
                point.y - h,
                point.x + w,
                point.y + h);
    }

    /**
     * Gives width over height, so SBDraft gives 113.11 / 58.52704, about 1.93. For Custom both
     * values are 0, so the float division gives NaN instead of throwing.
     */
    public static float getScaleStamp(Stamp stamp) {
        PointF pointF = getPointStamp(stamp);
        return pointF.x / pointF.y;
    }
}
