package com.mm.android.avnetsdk.param;

/**
 * A talk audio format. Two formats are equal when all three fields match, which is how a
 * locally supported format is found in the device's list.
 */
public class AV_Audio_Format {
	public int nEncodeType;
	public int nSamplesPerSecond;
	public int nBitsPerSample;

	public AV_Audio_Format(int nEncodeType, int nSamplesPerSecond, int nBitsPerSample) {
		this.nEncodeType = nEncodeType;
		this.nSamplesPerSecond = nSamplesPerSecond;
		this.nBitsPerSample = nBitsPerSample;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AV_Audio_Format)) {
			return false;
		}
		AV_Audio_Format other = (AV_Audio_Format) o;
		return nEncodeType == other.nEncodeType
				&& nSamplesPerSecond == other.nSamplesPerSecond
				&& nBitsPerSample == other.nBitsPerSample;
	}

	@Override
	public int hashCode() {
		return (nEncodeType * 31 + nSamplesPerSecond) * 31 + nBitsPerSample;
	}
}
