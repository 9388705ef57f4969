package com.mm.android.avnetsdk.utilty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Image size codes as EditChannelFragment uses them: to width and height for the Encode JSON,
 * back from the JSON's width and height, and as the per-frame cost of the encode power budget.
 */
public class ResolutionTransformTest {

	@Test
	public void everyCodeComesBackFromItsWidthAndHeightUnderBothStandards() {
		for (int nStandard = 0; nStandard <= 1; nStandard++) {
			for (int nSize = 0; nSize < 30; nSize++) {
				int[] widthHeight = ResolutionTransform.GetWidthHeight(nSize, nStandard);
				assertEquals("size " + nSize + " standard " + nStandard, nSize,
						ResolutionTransform.getImageSize(widthHeight[0], widthHeight[1]));
			}
		}
	}

	@Test
	public void analogueSizesHaveFewerLinesUnderNtsc() {
		assertArrayEquals(new int[] { 704, 576 }, ResolutionTransform.GetWidthHeight(0, 0));
		assertArrayEquals(new int[] { 704, 480 }, ResolutionTransform.GetWidthHeight(0, 1));
		assertArrayEquals(new int[] { 1280, 720 }, ResolutionTransform.GetWidthHeight(17, 1));
		// GetImageBitRate takes CIF under PAL (352 x 288) as its unit.
		assertEquals(101376, ResolutionTransform.GetFenbianLv(3, 0));
		assertEquals(352 * 240, ResolutionTransform.GetFenbianLv(3, 1));
		assertEquals(-1, ResolutionTransform.getImageSize(100, 100));
	}
}
