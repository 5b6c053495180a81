/*
 * Exercises the eye-signal peak reporter, both distraction rules and the fake-connection detector.
 * Each is fed a sequence and checked at the step where it should first give an answer.
 */
package com.elririo.bluetoothconnect.utill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elririo.bluetoothconnect.ble.utils.EyesUtil;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class HelpersTest {

    /**
     * Builds both detectors but feeds only the one chosen by second, and returns the indices at
     * which add returned true.
     */
    private static List<Integer> distractions(int[] atts, boolean second) {
        DistractedUtill first = new DistractedUtill();
        DistractedUtill2 other = new DistractedUtill2();
        List<Integer> points = new ArrayList<>();
        for (int i = 0; i < atts.length; i++) {
            if (second ? other.add(atts[i]) : first.add(atts[i])) {
                points.add(i);
            }
        }
        return points;
    }

    @Test
    public void eyesReportsPeakEveryEightySamples() {
        int last = 0;
        // The loop makes 80 calls, and only the last may return something other than -1.
        for (int i = 1; i <= 80; i++) {
            // the first nonzero sample sets the sign, so the later 2000 is not a peak
            last = EyesUtil.eyesDate(i == 40 ? -1250 : i == 50 ? 2000 : 0);
            if (i < 80) {
                assertEquals(-1, last);
            }
        }
        assertEquals(50, last);
        // 79 calls here, so the eyesDate(0) below is the 80th of this window.
        for (int i = 1; i < 80; i++) {
            EyesUtil.eyesDate(i == 3 ? -3000 : 0);
        }
        assertEquals(100, EyesUtil.eyesDate(0));
    }

    @Test
    public void distractionIsADropOfMoreThanThirtyBelowThePeak() {
        // 80 - 49 = 31 flags index 2, while 80 - 50 = 30 does not; later 70 - 39 = 31 flags index
        // 5, and neither 48 nor 38 flags again.
        int[] atts = {80, 50, 49, 48, 70, 39, 38};
        assertEquals(List.of(2, 5), distractions(atts, false));
        assertEquals(List.of(2, 5), distractions(atts, true));
    }

    @Test
    public void secondRuleForgetsThePeakAfterThreeMinima() {
        int[] atts = {70, 50, 60, 40, 55, 45, 50, 35};
        // The first rule still measures from 70, so 70 - 35 = 35 flags index 7, while the second
        // rule flags nothing.
        assertEquals(List.of(7), distractions(atts, false));
        assertEquals(List.of(), distractions(atts, true));
    }

    @Test
    public void fakeConnectionIsTenRepeatingGoodSignalSamples() {
        FakeConnectionUtil util = new FakeConnectionUtil();
        for (int i = 0; i < 9; i++) {
            assertFalse(util.isFakeConnection(50, i, 0));
        }
        // The first argument stays 50 while the second differs on every call, yet the tenth call
        // returns true.
        assertTrue(util.isFakeConnection(50, 99, 0));
        // a poor signal or a change of both values starts over
        for (int i = 0; i < 9; i++) {
            util.isFakeConnection(50, 50, 0);
        }
        // A third argument of 26 ends the run.
        assertFalse(util.isFakeConnection(50, 50, 26));
        for (int i = 0; i < 9; i++) {
            util.isFakeConnection(50, 50, 0);
        }
        assertFalse(util.isFakeConnection(51, 51, 0));
        assertFalse(util.isFakeConnection(51, 51, 0));
    }
}
