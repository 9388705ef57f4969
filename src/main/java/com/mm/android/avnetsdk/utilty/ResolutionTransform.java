package com.mm.android.avnetsdk.utilty;

/**
 * Image sizes by code, in the order of EditChannelFragment's RSNAME (0 D1, 1 HD1, 2 BCIF, 3 CIF,
 * ... 29 960_720). Video standard 0 is PAL and 1 NTSC; only the sizes derived from the analogue
 * lines (D1, HD1, BCIF, CIF, QCIF, 960H) differ between the two. Unknown codes have no width and
 * height.
 */
public class ResolutionTransform {
	/** {width, PAL height, NTSC height} per image size code. */
	private static final int[][] SIZES = {
		{ 704, 576, 480 },		// D1
		{ 352, 576, 480 },		// HD1
		{ 704, 288, 240 },		// BCIF
		{ 352, 288, 240 },		// CIF
		{ 176, 144, 120 },		// QCIF
		{ 640, 480, 480 },		// VGA
		{ 320, 240, 240 },		// QVGA
		{ 480, 480, 480 },		// SVCD
		{ 160, 120, 120 },		// QQVGA
		{ 800, 600, 600 },		// SVGA
		{ 1024, 768, 768 },		// XVGA
		{ 1280, 800, 800 },		// WXGA
		{ 1280, 1024, 1024 },	// SXGA
		{ 1600, 1024, 1024 },	// WSXGA
		{ 1600, 1200, 1200 },	// UXGA
		{ 1920, 1200, 1200 },	// WUXGA
		{ 480, 352, 352 },		// LFT
		{ 1280, 720, 720 },		// 720
		{ 1920, 1080, 1080 },	// 1080
		{ 1280, 960, 960 },		// 1_3M
		{ 1632, 1224, 1224 },	// 2M
		{ 2592, 1944, 1944 },	// 5M
		{ 2048, 1536, 1536 },	// 3M
		{ 2560, 2048, 2048 },	// 5_0M
		{ 1216, 1024, 1024 },	// 1_2M
		{ 1408, 1024, 1024 },	// 1408_1024
		{ 3840, 2160, 2160 },	// 8M
		{ 2560, 1920, 1920 },	// 2560_1920
		{ 960, 576, 480 },		// 960H
		{ 960, 720, 720 },		// 960_720
	};

	/**
	 * {width, height} of an image size under a video standard (1 NTSC, anything else PAL);
	 * {0, 0} for an unknown code.
	 */
	public static int[] GetWidthHeight(int imageSize, int videoStandard) {
		if (imageSize < 0 || imageSize >= SIZES.length) {
			return new int[] { 0, 0 };
		}
		return new int[] { SIZES[imageSize][0], SIZES[imageSize][videoStandard == 1 ? 2 : 1] };
	}

	/**
	 * The pixels of one picture of an image size, the cost of one frame in the encode power
	 * budget; 0 for an unknown code.
	 */
	public static int GetFenbianLv(int imageSize, int videoStandard) {
		int[] widthHeight = GetWidthHeight(imageSize, videoStandard);
		return widthHeight[0] * widthHeight[1];
	}

	/**
	 * The code of a width and height under either standard (PAL first), or -1 when no size has
	 * them.
	 */
	public static int getImageSize(int width, int height) {
		for (int i = 0; i < SIZES.length; i++) {
			if (SIZES[i][0] == width && (SIZES[i][1] == height || SIZES[i][2] == height)) {
				return i;
			}
		}
		return -1;
	}
}
