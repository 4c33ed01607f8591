package com.dorlarel.android.net;

/**
 * Correspond to the struct mediaStreamHeader
 * 
 */
public class StreamFrameData
{
	/**
	 * Must match StreamParser.VIDEO_BUF_SIZE, since frames of that size are copied into videoBuf.
	 */
	public static final int VIDEO_BUF_SIZE = 512*1024;
	//MPEG
	public static final int MPEG_TYPE_A = 0x10;// full video frame

	//H.264
	public static final int H264_TYPE_A = 0x20;// full video frame
	public static final int H264_TYPE_B = 0x30;// full video key frame

	//MJPEG
	public static final int MJPEG_TYPE_A = 0x40;// full video frame

	/**
	 * These frame-type codes are a separate numbering from the 0x10..0x40 codec values above.
	 */
	public static final int MPEG4_I_FRAME = 0x81;
	public static final int MPEG4_P_FRAME = 0x82;
	public static final int H264_I_FRAME = 0x85;
	public static final int H264_P_FRAME = 0x86;
	public static final int MJPEG_FRAME = 0x88;
	public static final int ADPCM_FRAME = 0x91;

	public static final int HISI_H264_I_FRAME = 0x8C;
	public static final int HISI_H264_P_FRAME = 0x8D;
	public static final int HISI_AUDIO_FRAME = 0x93;

	/** FrameData size. */
	public int size = -1;
	/** Width size. */
	public int width = -1;
	/** Height size. */
	public int height = -1;
	/** Real protocol. */
	public int protocol = -1;
	/** Frame type. */
	public int type = -1;
	/** Frame sequence. */
	public int seq = -1;
	/** Keep the frame's codec. */
	public int codec = 0x20;
	/** Camera channel. */
	public int channel = -1;
	/** Title length. */
	public int title_len = -1;
	/** Time in seconds. */
	public long time = 0;
	/** Time in microseconds. */
	public int timezone = 0;
	/** Keep the frame title. */
	public String title = "";
	public int netMagic = -1;
	/** Frame per seconds. */
	public int fps = -1;
	/** Channel . */
	public int ch = -1;
	public int streamID = -1;
	public int idType = -1;
	public long usec = 0;
	/** record tag for audio */
	public String tag = "";
	public int iSn = 0;
	public int fSn = 0;
	public int streamStatus = 0;
	/** Real data. */
	public byte[] videoBuf = null;

	/**
	 * Each instance allocates a 512 KiB buffer. On OutOfMemoryError, videoBuf stays null and any
	 * later copy into it throws NullPointerException.
	 */
	public StreamFrameData()
	{
		try
		{
			videoBuf = new byte[VIDEO_BUF_SIZE];
		}
		catch(OutOfMemoryError e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Copies the header fields listed and the first src.size bytes. netMagic, fps, ch, streamID,
	 * idType, usec, iSn, fSn and streamStatus are not copied. dest.videoBuf must hold src.size
	 * bytes, and a size of -1 makes arraycopy throw.
	 */
	public static void FrameCopy(StreamFrameData src, StreamFrameData dest)
	{
		dest.seq = src.seq;
		dest.type = src.type;
		dest.size = src.size;
		dest.codec = src.codec;
		dest.width = src.width;
		dest.height = src.height;
		dest.channel = src.channel;
		dest.protocol = src.protocol;
		dest.title_len = src.title_len;
		dest.time = src.time;
		dest.timezone = src.timezone;
		dest.title = src.title;
		dest.tag = src.tag;
		System.arraycopy(src.videoBuf, 0, dest.videoBuf, 0, src.size);
	}
}
