/*
 * JMF calls setInputFormat once the format is agreed, then process for each frame. Only RGB input
 * is offered, and the output format is the input format. Each frame is converted with
 * BufferToImage and drawn into one ARGB image sized from the input format. getOutputImage returns
 * that image, which keeps being redrawn with each new frame.
 */
package com.dornetor.theatre3.o3.renderer.video;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.media.Buffer;
import javax.media.Effect;
import javax.media.Format;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.util.BufferToImage;

/**
 * Pass-through video effect that keeps the latest frame it sees as an ARGB image, the frame source
 * of VideoProcessor.
 */
public class RenderToBufferEffect implements Effect
{
	private VideoFormat inputFormat;
	private BufferToImage converter;
	private BufferedImage outputImage;
	private int width;
	private int height;

	public BufferedImage getOutputImage()
	{
		return outputImage;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public Format[] getSupportedInputFormats()
	{
		return new Format[] { new RGBFormat() };
	}

	public Format[] getSupportedOutputFormats(Format input)
	{
		// A null input asks for every possible output and gets the RGB format; otherwise the
		// effect keeps the format unchanged.
		if(input == null)
			return getSupportedInputFormats();
		return new Format[] { input };
	}

	public Format setInputFormat(Format format)
	{
		// The cast relies on the RGB-only input list, since RGBFormat is a VideoFormat.
		inputFormat = (VideoFormat) format;
		converter = new BufferToImage(inputFormat);
		Dimension size = inputFormat.getSize();
		// Without a known size, no image is made and the width and height keep their earlier
		// values, so process skips drawing.
		if(size != null)
		{
			width = size.width;
			height = size.height;
			outputImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		}
		return format;
	}

	public Format setOutputFormat(Format format)
	{
		return format;
	}

	/**
	 * Copies the frame into the output image, then hands the input data on unchanged.
	 */
	public int process(Buffer in, Buffer out)
	{
		// createImage may return null for a buffer it cannot convert. Drawing is then skipped, but
		// the frame is still passed on.
		Image frame = converter.createImage(in);
		if(frame != null && outputImage != null)
		{
			Graphics g = outputImage.getGraphics();
			try
			{
				g.drawImage(frame, 0, 0, null);
			}
			finally
			{
				g.dispose();
			}
		}

		// Swapping the data objects passes the frame on without copying it, and gives the input
		// buffer the old output data in return.
		Object data = out.getData();
		out.setData(in.getData());
		in.setData(data);
		// The output takes the input's format, length, offset, timestamp and flags, so the next
		// stage sees the frame exactly as it arrived.
		out.setFormat(in.getFormat());
		out.setLength(in.getLength());
		out.setOffset(in.getOffset());
		out.setTimeStamp(in.getTimeStamp());
		out.setFlags(in.getFlags());
		return BUFFER_PROCESSED_OK;
	}

	public String getName()
	{
		return "RenderToBufferEffect";
	}

	public void open()
	{
	}

	public void close()
	{
	}

	public void reset()
	{
	}

	public Object[] getControls()
	{
		return new Object[0];
	}

	public Object getControl(String type)
	{
		return null;
	}
}
