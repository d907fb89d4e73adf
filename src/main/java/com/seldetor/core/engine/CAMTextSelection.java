/*
 * Tracks a text selection across the pages of the singleton Document as a start and an end
 * position, each a page index plus a glyph index. Page text and glyph rectangles are extracted on
 * first use and cached per page in textFlowPerPage. findCloseGlyghOnPage also loads the page's
 * rectangles and text into the shared coords and textResult fields, which the other methods read
 * afterwards, so it must run for the right page first. Selecting sets the start, then the end, and
 * rebuilds listRectF with one box per run of drawable glyphs; the extract methods turn the same
 * range into a string.
 */
package com.seldetor.core.engine;

import android.graphics.PointF;
import android.graphics.RectF;

import com.seldetor.model.Document;

import java.util.ArrayList;

public class CAMTextSelection
{
	/**
	 * Half the side of the square hit box used by selectWordOnPage, giving an 8 by 8 box around
	 * the touch point.
	 */
	private static final int SELLECT_PADDING = 4;
	/**
	 * Half the side of the larger hit box used by selectWordOnPageAnnot, giving a 50 by 50 box.
	 */
	private static final int SELLECT_PADDING_ANNOT = 25;

	/**
	 * These boxes are static and moved with offsetTo on each word tap, so every instance moves the
	 * same rectangle.
	 */
	private static final RectF selectRect = new RectF(0, 0, SELLECT_PADDING*2, SELLECT_PADDING*2);
	private static final RectF selectRectAnnot = new RectF(0, 0, SELLECT_PADDING_ANNOT*2, SELLECT_PADDING_ANNOT*2);

	/**
	 * The page count is read once at construction; the per-page arrays keep that size.
	 */
	private int length = Document.getInstance().getPageCount();
	private CAMTextFlow[] textFlowPerPage = new CAMTextFlow[length];
	private ArrayList<RectF> listRectF = new ArrayList<>(length);

	private RectF[] coords = new RectF[length];
	/**
	 * coords and textResult hold whichever page findCloseGlyghOnPage loaded last, not necessarily
	 * a selection page.
	 */
	private String textResult = new String();

	/**
	 * -1 marks an unset end; glyph values are caret positions from 0 to the text length, so the
	 * end is exclusive.
	 */
	private int endPage = -1;
	private int startPage = -1;

	private int endGlyph = -1;
	private int startGlyph = -1;

	/**
	 * Set when a word tap misses every glyph; getRectText then reports an empty list.
	 */
	private boolean isCheckSelect = false;

	/**
	 * The cached page text and isCheckSelect are kept; only the highlight boxes and both endpoints
	 * are reset.
	 */
	public void clearSelection()
	{
		if(listRectF != null && !listRectF.isEmpty())
		{
			listRectF.clear();
		}

		endPage = startPage = -1;
		endGlyph = startGlyph = -1;
	}

	public void recycle()
	{
		coords = null;
		listRectF = null;
		textResult = null;

		if(textFlowPerPage != null)
		{
			for(CAMTextFlow textFlow : textFlowPerPage)
			{
				if(textFlow != null)
				{
					textFlow.recyle();
				}
			}
			textFlowPerPage = null;
		}
	}

	/**
	 * Returns the caret position nearest to point: the index of the glyph whose centre is closest,
	 * plus one when the point lies right of that glyph's middle. A forward scan keeps the first of
	 * equal distances, a backward scan the last. A bad page, missing text, or a null rectangle
	 * gives 0.
	 */
	public int findCloseGlyghOnPage(int pageNo, PointF point, boolean direction)
	{
		int result = 0;

		if (pageNo < 0 || pageNo >= length || textFlowPerPage == null)
		{
			return 0;
		}

		if (textFlowPerPage != null && textFlowPerPage[pageNo] == null)
		{
			// extract the page text on first use
			textFlowPerPage[pageNo] = Document.getInstance().extractTextFromPage(pageNo, "\n");
			if (textFlowPerPage[pageNo] == null)
			{
				return 0;
			}
		}

		coords = textFlowPerPage[pageNo].getRectCoordinate();
		textResult = textFlowPerPage[pageNo].getText();


		double minDist = -1;
		result = -1; // init as none found

		if (textResult == null)
		{
			return 0;
		}

		if (direction)
		{
			for (int i = 0; i < textResult.length(); i++)
			{
				// A single missing rectangle ends the whole search with 0 instead of skipping that
				// glyph.
				if (coords == null || coords[i] == null)
				{
					return 0;
				}
				if (coords[i].left != 0 && coords[i].width() <= 0)
				{
					i++; // skip a zero-width glyph together with the one after it
				}
				else
				{
					double p_dist = Math.hypot(point.x - coords[i].left - 0.5 * coords[i].width(), point.y - coords[i].top - 0.5 * coords[i].height());

					if (minDist < 0 || p_dist < minDist)
					{
						minDist = p_dist;
						result = i;
					}
				}
			}
		}
		else
		{
			if (!direction)
			{
				for (int i = textResult.length() - 1; i >= 0; i--)
				{
					if (coords == null || coords[i] == null)
					{
						return 0;
					}
					if (coords[i].left != 0 && coords[i].width() <= 0)
					{
						i--; // skip a zero-width glyph together with the one before it
					}
					else
					{
						double p_dist = Math.hypot(point.x - (coords[i].left) - 0.5 * coords[i].width(), point.y - coords[i].top - 0.5 * coords[i].height());

						if (minDist < 0 || p_dist < minDist)
						{
							minDist = p_dist;
							result = i;
						}
					}
				}
			}
		}

		// result stays -1 only when the text is empty or every glyph was skipped.
		if (-1 == result)
		{
			result = 0;
		}
		else
		{
			if (result >= 0 && result < textResult.length())
			{
				RectF selectedGlyph = new RectF(coords[result]);

				PointF clicked = new PointF(point.x, point.y);

				// Example: left 10 and width 8 put the middle at 14, so a tap at x = 15 returns
				// the index after that glyph.
				if (clicked.x > (selectedGlyph.left + 0.5 * selectedGlyph.width()))
				{
					result++;
				}
			}
			else
			{
				result = 0;
			}
		}

		return result;

	}

	/**
	 * Walks glyphs startGlyph up to startGlyph + length of the loaded page, splitting into runs at
	 * glyphs with left 0 and no width. Each run's box is the union of its first and last
	 * rectangles, clipped to the page media box. coords and textResult must already belong to
	 * pageNo.
	 */
	public void fillResultRectsOnPage(int pageNo, int startGlyph, int length, ArrayList<String> resultLines)
	{
		int curIx = startGlyph;

		int endIx = curIx + length;

		RectF rMB = Document.getInstance().pageMediaBox(pageNo);
		while (curIx < endIx)
		{
			RectF cfChar = new RectF(coords[curIx]);
			if (cfChar.left == 0 && cfChar.width() <= 0)
			{
				curIx++;
				continue; // don't count glyphs ending in a draw failure
			}

			int lineStart = curIx;
			RectF cfLineStart = new RectF(coords[curIx]);
			RectF cfCurrLineWord;

			// Stops on a separator glyph without consuming it; the outer loop then skips it.
			while (curIx < endIx)
			{
				RectF cf = new RectF(coords[curIx]);
				if (cf.left == 0 && cf.width() <= 0)
				{
					break;
				}

				curIx++;
			}

			RectF cfT = new RectF(coords[curIx - 1]);
			cfCurrLineWord = cfT;

			RectF cfAll = new RectF(cfLineStart);
			cfAll.union(cfCurrLineWord);
			cfAll.intersect(rMB);
			boolean empty = cfAll.isEmpty();

			// A run that lies wholly outside the media box is dropped, for both text and boxes.
			if (empty)
			{
				continue;
			}

			if (resultLines != null)
			{
				if (lineStart < (curIx))
				{
					String line = textResult.substring(lineStart, curIx);
					resultLines.add(line);
				}
			}
			else
			{
				// Reads the glyph just after the run. If it starts inside the box, left becomes
				// its left minus the old width, with right unchanged: box 10 to 30 with the next
				// glyph at 20 becomes 0 to 30.
				RectF cfNextChar = new RectF(coords[curIx]);
				if ((cfNextChar.left != 0 || cfNextChar.width() > 0))
				{
					if (cfAll.left < cfNextChar.left && (cfAll.left + cfAll.width()) > cfNextChar.left)
					{
						cfAll.left = cfNextChar.left - cfAll.width();
					}
				}
				listRectF.add(cfAll);
			}
		}
	}

	/**
	 * The caret may sit after the glyph under the point, so it steps back one when it equals the
	 * text length or its glyph misses the point. Example: a tap on the right half of glyph 4 gives
	 * caret 5; glyph 5 misses, so glyph 4 is tested.
	 */
	public boolean isOverGlyphOnPage(int pageNo, PointF p)
	{
		int glyphIx = findCloseGlyghOnPage(pageNo, p, true);
		RectF loc = coords[glyphIx];

		if (glyphIx == textResult.length() || !loc.contains(p.x, p.y))
		{
			glyphIx--;
		}

		// Caret 0 with glyph 0 missing the point leaves -1, meaning no glyph.
		if (-1 == glyphIx)
		{
			return false;
		}

		loc = coords[glyphIx];
		return loc.contains(p.x, p.y);
	}

	/**
	 * Needs a start to be set. A negative end counts back from the end of the page text: with 100
	 * characters, -1 becomes 100. The box list is rebuilt from the earlier endpoint to the later
	 * one.
	 */
	public void selectUpTo(int pageNo, int end)
	{
		if (startPage == -1 || startGlyph == -1)
		{
			return;
		}

		listRectF.clear();

		int end2 = end;

		endPage = pageNo;
		endGlyph = end2;
		if (end < 0)
		{
			findCloseGlyghOnPage(pageNo, new PointF(0, 0), true);
			endGlyph = textResult.length() + end + 1;
		}

		int minPage = Math.min(startPage, endPage);
		int maxPage = Math.max(startPage, endPage);
		if (maxPage >= textFlowPerPage.length)
		{
			maxPage = textFlowPerPage.length - 1;
		}
		// min is the glyph of the endpoint on the earlier page; on a single page the pair is
		// swapped so min is not above max.
		int min = (minPage == endPage ? endGlyph : startGlyph);
		int max = (minPage == endPage ? startGlyph : endGlyph);

		if (minPage == maxPage && min > max)
		{
			// swap (min,max)
			int t = min;
			min = max;
			max = t;
		}

		for (int p = minPage; p <= maxPage; p++)
		{
			if (textFlowPerPage[p] == null)
			{
				findCloseGlyghOnPage(p, new PointF(0, 0), true);
				if (textFlowPerPage[p] == null)
				{
					continue; // a page without text has nothing to select
				}
			}
			// Reloaded for each page because fillResultRectsOnPage reads these shared fields.
			coords = textFlowPerPage[p].getRectCoordinate();
			textResult = textFlowPerPage[p].getText();
			// The first page starts at min, the last ends at max, and pages between are covered
			// whole.
			int start = (p == minPage ? min : 0);
			int count = (p == maxPage ? max : textFlowPerPage[p].getText().length()) - start;
			if (count > 0)
			{
				fillResultRectsOnPage(p, start, count, null);
			}
		}
	}

	public void selectUpTo(int pageNo, PointF loc, boolean direction)
	{
		int end = findCloseGlyghOnPage(pageNo, loc, direction);
		selectUpTo(pageNo, end);
	}

	/**
	 * Ignored when the new glyph is at or past a set end glyph; only glyph indices are compared,
	 * not pages. A negative index counts back from maxEnd, the length of textResult as read on
	 * entry.
	 */
	public void startOnPage(int pageNo, int glyphIndex)
	{
		int glyphIx = glyphIndex;
		int lengthCoords = textResult.length();
		int newGlyph = glyphIx;
		int maxEnd = lengthCoords;

		if (newGlyph >= endGlyph && endGlyph > -1)
		{
			return;
		}

		startPage = pageNo;
		startGlyph = newGlyph;
		if (glyphIx < 0)
		{
			findCloseGlyghOnPage(pageNo, new PointF(0, 0), false);
			startGlyph = maxEnd + glyphIx + 1;
		}

		// With an end already set, the boxes are rebuilt for the new start.
		if (endPage > -1 && endGlyph > -1)
		{

			selectUpTo(pageNo, endGlyph);
		}
	}

	public void startOnPage(int pageNo, PointF loc, boolean direction)
	{
		int start = findCloseGlyghOnPage(pageNo, loc, direction);
		startOnPage(pageNo, start);
	}

	/**
	 * Clearing after the caret search resets endGlyph, so startOnPage cannot reject the new start.
	 */
	public void startOnPageWithClear(int pageNo, PointF loc, boolean direction)
	{
		int start = findCloseGlyghOnPage(pageNo, loc, direction);
		clearSelection();
		startOnPage(pageNo, start);
	}

	public void selectWordOnPageAnnot(int pageNo, PointF loc)
	{
		clearSelection();

		int ix = findCloseGlyghOnPage(pageNo, loc, true);

		if (null != this.textResult)
		{
			int glyphNo = ix;

			int lengthCoords = textResult.length();

			// Centres the hit box on the touch point; a miss sets isCheckSelect instead of
			// selecting.
			selectRectAnnot.offsetTo(loc.x - SELLECT_PADDING_ANNOT, loc.y - SELLECT_PADDING_ANNOT);

			if ((coords[glyphNo] != null) && (RectF.intersects(coords[glyphNo], selectRectAnnot)))
			{
				isCheckSelect = false;
				// Grows left, then right, over letters and digits. In "ab cd", caret 4 gives start
				// 3 and end 5, selecting "cd".
				while (glyphNo > 0 && Character.isLetterOrDigit(textResult.charAt(glyphNo - 1)))
				{
					glyphNo--;
				}
				startOnPage(pageNo, glyphNo);

				while (glyphNo < lengthCoords && Character.isLetterOrDigit(textResult.charAt(glyphNo)))
				{
					glyphNo++;
				}
				selectUpTo(pageNo, glyphNo);
			}
			else
			{
				isCheckSelect = true;
			}
		}
	}

	public void selectWordOnPage(int pageNo, PointF loc)
	{
		clearSelection();

		int ix = findCloseGlyghOnPage(pageNo, loc, true);

		if (null != this.textResult)
		{
			int glyphNo = ix;

			int lengthCoords = textResult.length();

			selectRect.offsetTo(loc.x - SELLECT_PADDING, loc.y - SELLECT_PADDING);

			// Same word selection as the annotation variant, but with the small hit box.
			if ((coords[glyphNo] != null) && (RectF.intersects(coords[glyphNo], selectRect)))
			{
				isCheckSelect = false;
				while (glyphNo > 0 && Character.isLetterOrDigit(textResult.charAt(glyphNo - 1)))
				{
					glyphNo--;
				}
				startOnPage(pageNo, glyphNo);

				while (glyphNo < lengthCoords && Character.isLetterOrDigit(textResult.charAt(glyphNo)))
				{
					glyphNo++;
				}
				selectUpTo(pageNo, glyphNo);
			}
			else
			{
				isCheckSelect = true;
			}
		}
	}

	/**
	 * Grows the selection to the whole word under the point and never shrinks it: the start moves
	 * only to an earlier glyph and the end only to a later one, comparing glyph indices alone.
	 */
	public void selectUpToWordOnPage(int pageNo, PointF point)
	{
		int start = findCloseGlyghOnPage(pageNo, point, true);
		int end = start;
		int maxStart = 0;
		int maxEnd = textResult.length();
		while (start > maxStart && Character.isLetterOrDigit(textResult.charAt(start - 1)))
		{
			start--;
		}
		if ((startGlyph == -1 || start < startGlyph))
		{
			startOnPage(pageNo, start);
		}
		while (end < maxEnd && Character.isLetterOrDigit(textResult.charAt(end)))
		{
			end++;
		}
		if (endGlyph == -1 || end > endGlyph)
		{
			selectUpTo(pageNo, end);
		}
	}

	/**
	 * Joins the run texts with no separator. It returns null when no run text was collected, and
	 * an empty string when no selection is set.
	 */
	public String extractText(String value)
	{
		String resultString = "";
		ArrayList<String> resultLines = new ArrayList<String>();

		int minPage = Math.min(startPage, endPage);
		int maxPage = Math.max(startPage, endPage);
		int min = (minPage == endPage ? endGlyph : startGlyph);
		int max = (minPage == endPage ? startGlyph : endGlyph);
		if (minPage == maxPage && min > max)
		{
			// swap (min,max)
			int t = min;
			min = max;
			max = t;
		}
		if (minPage >= 0 && maxPage >= 0)
		{
			for (int p = minPage; p <= maxPage; p++)
			{
				int start = (p == minPage ? min : 0);
				int end = (p == maxPage ? max : Document.getInstance().extractTextFromPage(p, "\n").getText().length()) - start;

				if (end > 0)
				{
					// Loads this page's text and rectangles, which fillResultRectsOnPage reads.
					findCloseGlyghOnPage(p, new PointF(0, 0), true);
					fillResultRectsOnPage(p, start, end, resultLines);
				}
			}

			if (resultLines.size() != 0)
			{
				for (int i = 0; i < resultLines.size(); i++)
				{
					String result = resultLines.get(i);
					resultString += result;
				}
			}
			else
			{
				resultString = null;
			}
		}

		return resultString;
	}

	/**
	 * Joins one substring per page with '\n'. Runs are not split and nothing is clipped to the
	 * media box, unlike extractText. It returns an empty string when no selection is set.
	 */
	public String extractTextAsDocument()
	{
		StringBuilder resultString = new StringBuilder();
		ArrayList<String> resultLines = new ArrayList<String>();

		int minPage = Math.min(startPage, endPage);
		int maxPage = Math.max(startPage, endPage);
		int min = (minPage == endPage ? endGlyph : startGlyph);
		int max = (minPage == endPage ? startGlyph : endGlyph);
		if (minPage == maxPage && min > max)
		{
			// swap (min,max)
			int t = min;
			min = max;
			max = t;
		}

		if (minPage >= 0 && maxPage >= 0)
		{
			for (int p = minPage; p <= maxPage; p++)
			{
				int start = (p == minPage ? min : 0);
				int end = (p == maxPage ? max : Document.getInstance().extractTextFromPage(p, "\n").getText().length()) - start;

				if (end > 0)
				{
					findCloseGlyghOnPage(p, new PointF(0, 0), true);
					resultLines.add(textResult.substring(start, (start + end)));
				}

			}
			if (resultLines.size() > 0)
			{
				resultString.append(resultLines.get(0));
			}
			for (int i = 1; i < resultLines.size(); i++)
			{
				resultString.append('\n');
				resultString.append(resultLines.get(i));
			}

			return resultString.toString();
		}

		return resultString.toString();
	}

	/**
	 * Returns listRectF itself, so later selection calls change the list the caller holds; after
	 * recycle it is null.
	 */
	public ArrayList<RectF> getRectText()
	{
		if (isCheckSelect)
		{
			return new ArrayList<RectF>();
		}
		else
		{
			return listRectF;
		}
	}

	/**
	 * The setters change the endpoints only; the boxes are redrawn by the next selectUpTo.
	 */
	public void setStartGlyph(int _startGlyph)
	{
		startGlyph = _startGlyph;
	}

	public int getStartGlyph()
	{
		return startGlyph;
	}

	public void setEndGlyph(int _endGlyph)
	{
		endGlyph = _endGlyph;
	}

	public int getEndGlyph()
	{
		return endGlyph;
	}

	public void setStartPage(int _startPage)
	{
		startPage = _startPage;
	}

	public int getStartPage()
	{
		return startPage;
	}

	public void setEndPage(int _endPage)
	{
		endPage = _endPage;
	}

	public int getEndPage()
	{
		return endPage;
	}
}
