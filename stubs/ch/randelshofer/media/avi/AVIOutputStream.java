/*
 * Stand-in for the AVI writer the video export was built against (stubs/). It hands each frame on
 * to Monte's AVIWriter, which writes a real AVI file; frames of 8 and 4 bit tracks are first drawn
 * into that depth's palette.
 */
package ch.randelshofer.media.avi;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;

import org.monte.media.Format;
import org.monte.media.FormatKeys;
import org.monte.media.VideoFormatKeys;
import org.monte.media.avi.AVIWriter;
import org.monte.media.math.Rational;

public class AVIOutputStream {

	public static enum VideoFormat {
		RAW, RLE, JPG, PNG
	}

	private final AVIWriter writer;
	private final VideoFormat format;
	private final int bitDepth;
	private float quality = 1f;
	private int timeScale = 1;
	private int frameRate = 30;
	private int track = -1;
	private int depth;

	/** The 16 colours of a 4 bit track: black, the primaries and their mixes, dark and bright. */
	private static final IndexColorModel PALETTE16;
	static {
		byte[] r = new byte[16], g = new byte[16], b = new byte[16];
		for (int i = 0; i < 16; i++) {
			int bright = (i & 8) != 0 ? 0x55 : 0;
			r[i] = (byte) (((i & 4) != 0 ? 0xAA : 0) + bright);
			g[i] = (byte) (((i & 2) != 0 ? 0xAA : 0) + bright);
			b[i] = (byte) (((i & 1) != 0 ? 0xAA : 0) + bright);
		}
		PALETTE16 = new IndexColorModel(8, 16, r, g, b);
	}

	public AVIOutputStream(File file, VideoFormat format, int bitDepth) throws IOException {
		this.writer = new AVIWriter(file);
		this.format = format;
		this.bitDepth = bitDepth;
	}

	public void setVideoCompressionQuality(float quality) {
		this.quality = quality;
	}

	public void setTimeScale(int timeScale) {
		this.timeScale = timeScale;
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	/**
	 * The track takes the size of the first frame.
	 */
	public void writeFrame(BufferedImage img) throws IOException {
		if (track < 0) {
			Format f = format == VideoFormat.RAW ? AVIWriter.VIDEO_RAW
					: format == VideoFormat.RLE ? AVIWriter.VIDEO_RLE
					: format == VideoFormat.PNG ? AVIWriter.VIDEO_PNG : AVIWriter.VIDEO_JPEG;
			depth = format == VideoFormat.RLE ? 8 : format == VideoFormat.RAW ? bitDepth : 24;
			track = writer.addTrack(f.prepend(VideoFormatKeys.WidthKey, img.getWidth(),
					VideoFormatKeys.HeightKey, img.getHeight(), VideoFormatKeys.DepthKey, depth,
					FormatKeys.FrameRateKey, new Rational(frameRate, timeScale),
					VideoFormatKeys.QualityKey, quality));
		}
		if (depth <= 8) {
			BufferedImage indexed = depth == 4
					? new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, PALETTE16)
					: new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_INDEXED);
			indexed.createGraphics().drawImage(img, 0, 0, null);
			img = indexed;
		}
		writer.write(track, img, 1);
	}

	public void close() throws IOException {
		writer.close();
	}
}
