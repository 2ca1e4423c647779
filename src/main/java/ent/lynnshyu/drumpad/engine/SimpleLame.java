/*
 * Holds one process-wide LAME encoder. init records the settings and builds the encoder, encode
 * feeds it left and right 16-bit buffers, and flush ends the stream and rebuilds the encoder from
 * the stored settings so the next recording starts fresh. Every public method locks the class, so
 * an encode thread and a caller of flush never use lame and flags at the same time. init must run
 * before encode or flush, because both read lame and flags.
 */
package ent.lynnshyu.drumpad.engine;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * The app's one LAME MP3 encoder, through jump3r's Java port of LAME (its low-level API, which
 * needs no javax.sound). Each method returns what LAME returns: bytes written, or a negative error.
 */
public class SimpleLame {

	private static Lame lame;
	private static LameGlobalFlags flags;
	/**
	 * These are kept so that flush can rebuild the encoder with the same settings.
	 */
	private static int inRate, channels, outRate, bitRate, quality;

	public static synchronized void init(int inSamplerate, int outChannel, int outSamplerate,
			int outBitrate, int outQuality) {
		inRate = inSamplerate;
		channels = outChannel;
		outRate = outSamplerate;
		bitRate = outBitrate;
		quality = outQuality;
		start();
	}

	private static void start() {
		lame = new Lame();
		GainAnalysis ga = new GainAnalysis();
		BitStream bs = new BitStream();
		Presets p = new Presets();
		QuantizePVT qupvt = new QuantizePVT();
		Quantize qu = new Quantize();
		VBRTag vbr = new VBRTag();
		Version ver = new Version();
		ID3Tag id3 = new ID3Tag();
		Reservoir rv = new Reservoir();
		Takehiro tak = new Takehiro();
		MPGLib mpg = new MPGLib();
		Interface intf = new Interface();
		Common common = new Common();
		// Links each jump3r component to the ones it calls; all the links are made before
		// lame_init is called below. qupvt takes lame.enc.psy, which exists once Lame has been
		// constructed.
		lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
		bs.setModules(ga, mpg, ver, vbr);
		id3.setModules(bs, ver);
		p.setModules(lame);
		qu.setModules(bs, rv, qupvt, tak);
		qupvt.setModules(tak, rv, lame.enc.psy);
		rv.setModules(bs);
		tak.setModules(qupvt);
		vbr.setModules(lame, bs, ver);
		mpg.setModules(intf, common);
		intf.setModules(vbr, common);

		// The flags come from lame_init and are filled in before lame_init_params, which is called
		// last and takes these settings.
		flags = lame.lame_init();
		id3.id3tag_init(flags);
		flags.write_id3tag_automatic = false;
		flags.num_channels = channels;
		flags.in_samplerate = inRate;
		flags.out_samplerate = outRate;
		// One channel is encoded as mono and any other count as joint stereo, at the constant
		// bitrate brate because VBR is off.
		flags.mode = channels == 1 ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
		flags.VBR = VbrMode.vbr_off;
		flags.brate = bitRate;
		flags.quality = quality;
		lame.lame_init_params(flags);
	}

	public static synchronized int encode(short[] bufferLeft, short[] bufferRight, int samples,
			byte[] mp3buf) {
		// samples must not exceed the length of either input buffer; new int arrays are made on
		// every call.
		int[] left = new int[samples];
		int[] right = new int[samples];
		for (int i = 0; i < samples; i++) {
			// LAME's int entry point takes 32-bit samples, so each 16-bit sample moves to the top
			// half and keeps its sign: 1000 becomes 65536000, and -1 becomes -65536.
			left[i] = bufferLeft[i] << 16;
			right[i] = bufferRight[i] << 16;
		}
		// Writes at most mp3buf.length bytes, starting at offset 0.
		return lame.lame_encode_buffer_int(flags, left, right, samples, mp3buf, 0, mp3buf.length);
	}

	/**
	 * Writes the end of the stream, then readies a fresh encoder for the next recording.
	 */
	public static synchronized int flush(byte[] mp3buf) {
		// The last frames go into mp3buf before start() replaces lame and flags, so the returned
		// count belongs to the stream that just ended.
		int written = lame.lame_encode_flush(flags, mp3buf, 0, mp3buf.length);
		start();
		return written;
	}
}
