/*
 * Base activity for screens that build PDF reports with the com.lowagie PDF library. It supplies
 * fonts derived from 12-point Times-Roman, a helper that turns a drawable resource into PNG bytes,
 * and a page event that stamps a running page number as each page ends.
 */
package no.melnebex;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;

public class BaseReportActivity extends BaseHSEQActivity
{
	protected static final Font baseFont = FontFactory.getFont("Times-Roman", 12, Font.NORMAL);
	/**
	 * Same family and size as baseFont but bold; the sized fonts below copy the family and style
	 * and change only the size.
	 */
	protected static final Font baseBoldFont = new Font(baseFont.getFamily(), baseFont.getSize(), Font.BOLD);

	protected final Font boldFont22 = new Font(baseBoldFont.getFamily(), 22, baseBoldFont.getStyle());
	protected final Font boldFont16 = new Font(baseBoldFont.getFamily(), 16, baseBoldFont.getStyle());
	protected final Font boldFont12 = new Font(baseBoldFont.getFamily(), 12, baseBoldFont.getStyle());
	protected final Font boldFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());
	protected final Font font10 = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
	protected final Font font8 = new Font(baseFont.getFamily(), 8, baseFont.getStyle());
	protected final Font font5 = new Font(baseFont.getFamily(), 5, baseFont.getStyle());
	protected final Font boldRedFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());
	protected final Font fontBlue = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
	protected final Font fontRed = new Font(baseFont.getFamily(), 10, baseFont.getStyle());

	/**
	 * Next number to stamp. It only ever increases, so set it back to 1 before writing another
	 * document from the same activity.
	 */
	protected int pageNumberForPDF = 1;

	protected static ByteArrayOutputStream getImageStream(Resources resources, int id)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// decodeResource returns null when the id is not a decodable image, and compress then
		// throws NullPointerException.
		Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream;
	}

	/**
	 * Inner class, so it reads pageNumberForPDF and boldFont12 from the enclosing activity;
	 * register it on the PdfWriter with setPageEvent before the document is opened.
	 */
	public class Watermark extends PdfPageEventHelper
	{
		@Override
		public void onEndPage(PdfWriter writer, Document document)
		{
			try
			{
				// Page number centred at the bottom of each page
				ColumnText.showTextAligned(writer.getDirectContentUnder(), Element.ALIGN_CENTER, new Phrase(pageNumberForPDF + "", boldFont12), 290, 18, 0);
				pageNumberForPDF++;
			}
			catch (Exception e)
			{
				// A failure is printed and the page is kept, but the counter is not advanced for
				// that page.
				e.printStackTrace();
			}
		}
	}

}
