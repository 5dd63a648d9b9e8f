// Stand-in for the maker's native MuPDF engine (com.adobe.mupdf.MuPDFCore), which can't be had
// here. It renders pages with Apache PDFBox instead; that needs java.awt, so it works on the JVM
// (Robolectric) only, not on a device. Only the members pdf/MuPdfDocument calls are present.
package com.adobe.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class MuPDFCore
{
	private static final String TAG = "MuPDFCore";

	private final PDDocument _document;
	private final PDFRenderer _renderer;

	/**
	 * Opens the PDF file at filePath. Throws if it cannot be read as a PDF.
	 */
	public MuPDFCore(Context context, String filePath) throws Exception
	{
		_document = Loader.loadPDF(new File(filePath));
		_renderer = new PDFRenderer(_document);
	}

	public int countPages()
	{
		return _document.getNumberOfPages();
	}

	/**
	 * Draws the patch (patchX, patchY, patchW, patchH) of the 0-based page, scaled to
	 * pageW x pageH, into bm (a patchW x patchH bitmap). An overlay page keeps its transparent
	 * background; any other page is drawn on white.
	 */
	public void drawPage(Bitmap bm, int page, int pageW, int pageH,
			int patchX, int patchY, int patchW, int patchH, boolean isOverlay)
	{
		BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		try
		{
			// The renderer clears the page area to the background colour before drawing.
			graphics.setBackground(isOverlay ? new Color(0, 0, 0, 0) : Color.WHITE);

			// The renderer draws the crop box; a page turned by 90 or 270 degrees swaps its sides.
			PDRectangle cropBox = _document.getPage(page).getCropBox();
			float width = cropBox.getWidth();
			float height = cropBox.getHeight();
			int rotation = _document.getPage(page).getRotation();
			if (rotation == 90 || rotation == 270)
			{
				float swap = width;
				width = height;
				height = swap;
			}

			graphics.translate(-patchX, -patchY);
			_renderer.renderPageToGraphics(page, graphics, pageW / width, pageH / height);
		}
		catch (IOException e)
		{
			Log.w(TAG, "Cannot render page " + page, e);
		}
		finally
		{
			graphics.dispose();
		}

		int[] pixels = image.getRGB(0, 0, patchW, patchH, null, 0, patchW);
		bm.setPixels(pixels, 0, patchW, 0, 0, patchW, patchH);
	}

	/**
	 * Closes the document.
	 */
	public void onDestroy()
	{
		try
		{
			_document.close();
		}
		catch (IOException e)
		{
			Log.w(TAG, "Cannot close document", e);
		}
	}
}
