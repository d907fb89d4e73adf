/*
 * Stand-in for the native appearance generator behind com.seldetor.core.engine.CAMAPEngine (part
 * of the native library that is not available here): a Robolectric shadow that draws each
 * annotation's appearance with Apache PDFBox. The appearance file is this stand-in's own format,
 * read back by EngineDocument.readAppearance when the annotation or widget is added or updated: a
 * one-page PDF whose page (the annotation rectangle's size, or its quarter turn) holds the
 * appearance upright, and whose /Rotate tells by how many degrees the appearance is turned
 * counter-clockwise on the annotation's page.
 *
 * Rectangles come as {left, top, right, bottom} in PDF space, top being the lower y; points are
 * relative to the rectangle's left and top, so they are already in the appearance's own space.
 * Colours are ARGB ints, opacities 0 to 255. Arguments follow what the callers pass, whatever the
 * declaration names them.
 */
package camnative;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.font.FontMapping;
import org.apache.pdfbox.pdmodel.font.FontMappers;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.blend.BlendMode;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.cos.COSName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(className = "com.seldetor.core.engine.CAMAPEngine", isInAndroidSdk = false)
public class ShadowCAMAPEngine {

	private static final float KAPPA = 0.5523f;

	private interface Drawing {
		void draw(PDDocument doc, PDPageContentStream cs, float w, float h) throws IOException;
	}

	/** Writes the appearance file; false when the drawing or the file fails. */
	private static boolean write(String path, float[] rect, int rotation, Drawing drawing) {
		if (path == null || rect == null || rect.length < 4)
			return false;
		float w = Math.max(Math.abs(rect[2] - rect[0]), 1f);
		float h = Math.max(Math.abs(rect[3] - rect[1]), 1f);
		int angle = ((rotation % 360) + 360) % 360;
		if (angle % 90 != 0)
			angle = 0;
		if (angle == 90 || angle == 270) {
			float t = w;
			w = h;
			h = t;
		}
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(new PDRectangle(w, h));
			page.setRotation(angle);
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				drawing.draw(doc, cs, w, h);
			}
			File file = new File(path);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			doc.save(file);
			return true;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void opacity(PDPageContentStream cs, int opacity, boolean multiply) throws IOException {
		PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
		float alpha = Math.max(0, Math.min(255, opacity)) / 255f;
		gs.setStrokingAlphaConstant(alpha);
		gs.setNonStrokingAlphaConstant(alpha);
		if (multiply)
			gs.setBlendMode(BlendMode.MULTIPLY);
		cs.setGraphicsStateParameters(gs);
	}

	private static float[] rgb(int color) {
		return new float[] { ((color >> 16) & 0xff) / 255f, ((color >> 8) & 0xff) / 255f, (color & 0xff) / 255f };
	}

	private static boolean visible(int color) {
		return (color >>> 24) != 0;
	}

	private static void stroke(PDPageContentStream cs, int color, float width, float[] dash) throws IOException {
		float[] c = rgb(color);
		cs.setStrokingColor(c[0], c[1], c[2]);
		cs.setLineWidth(width);
		// A dash with no entry above 0 is a solid stroke: readers stroke nothing with a pattern of zeros.
		boolean dashed = false;
		for (int i = 0; dash != null && i < dash.length; i++)
			dashed |= dash[i] > 0;
		if (dashed)
			cs.setLineDashPattern(dash, 0);
	}

	private static void fill(PDPageContentStream cs, int color) throws IOException {
		float[] c = rgb(color);
		cs.setNonStrokingColor(c[0], c[1], c[2]);
	}

	private static void ellipse(PDPageContentStream cs, float x0, float y0, float x1, float y1) throws IOException {
		float cx = (x0 + x1) / 2, cy = (y0 + y1) / 2, rx = (x1 - x0) / 2, ry = (y1 - y0) / 2;
		cs.moveTo(cx + rx, cy);
		cs.curveTo(cx + rx, cy + ry * KAPPA, cx + rx * KAPPA, cy + ry, cx, cy + ry);
		cs.curveTo(cx - rx * KAPPA, cy + ry, cx - rx, cy + ry * KAPPA, cx - rx, cy);
		cs.curveTo(cx - rx, cy - ry * KAPPA, cx - rx * KAPPA, cy - ry, cx, cy - ry);
		cs.curveTo(cx + rx * KAPPA, cy - ry, cx + rx, cy - ry * KAPPA, cx + rx, cy);
		cs.closePath();
	}

	/** An arrow head at (x, y) pointing away from (fromX, fromY); closed ones are filled. */
	private static void arrow(PDPageContentStream cs, float fromX, float fromY, float x, float y, float width,
			boolean closed) throws IOException {
		double angle = Math.atan2(y - fromY, x - fromX);
		float len = Math.max(6f, width * 4f);
		float ax = (float) (x - len * Math.cos(angle - Math.PI / 6)), ay = (float) (y - len * Math.sin(angle - Math.PI / 6));
		float bx = (float) (x - len * Math.cos(angle + Math.PI / 6)), by = (float) (y - len * Math.sin(angle + Math.PI / 6));
		cs.setLineDashPattern(new float[0], 0);
		cs.moveTo(ax, ay);
		cs.lineTo(x, y);
		cs.lineTo(bx, by);
		if (closed) {
			cs.closePath();
			cs.fillAndStroke();
		} else {
			cs.stroke();
		}
	}

	/** Line-ending codes of the callers: 1 open arrows at both ends, 2 open at the end, 3 closed at the end. */
	private static void endings(PDPageContentStream cs, float[] p, int n, float width, int code) throws IOException {
		if (n < 2 || code <= 0)
			return;
		arrow(cs, p[2 * n - 4], p[2 * n - 3], p[2 * n - 2], p[2 * n - 1], width, code == 3);
		if (code == 1)
			arrow(cs, p[2], p[3], p[0], p[1], width, false);
	}

	/** A system font like Helvetica, embedded so that any script it has shows; else Helvetica itself. */
	private static PDFont font(PDDocument doc, boolean bold) {
		String name = bold ? "Helvetica-Bold" : "Helvetica";
		try {
			FontMapping<TrueTypeFont> mapping = FontMappers.instance().getTrueTypeFont(name, null);
			if (mapping != null && mapping.getFont() != null)
				return PDType0Font.load(doc, mapping.getFont(), true);
		} catch (IOException ignored) {
		}
		return new PDType1Font(bold ? Standard14Fonts.FontName.HELVETICA_BOLD : Standard14Fonts.FontName.HELVETICA);
	}

	/** Characters the font can't show become '?'. */
	private static String showable(PDFont font, String text) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			String c = String.valueOf(text.charAt(i));
			try {
				font.encode(c);
				out.append(c);
			} catch (IOException | IllegalArgumentException e) {
				out.append('?');
			}
		}
		return out.toString();
	}

	/** Breaks text into lines no wider than width (when wrap), keeping the text's own line breaks. */
	private static List<String> lines(PDFont font, float size, String text, float width, boolean wrap)
			throws IOException {
		List<String> lines = new ArrayList<>();
		for (String paragraph : showable(font, text).split("\r\n|\r|\n", -1)) {
			if (!wrap) {
				lines.add(paragraph);
				continue;
			}
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.split(" ", -1)) {
				String candidate = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && font.getStringWidth(candidate) / 1000f * size > width) {
					lines.add(line.toString());
					line.setLength(0);
					line.append(word);
				} else {
					line.setLength(0);
					line.append(candidate);
				}
			}
			lines.add(line.toString());
		}
		return lines;
	}

	/** Text lines from the top of the box down; align 0 left, 1 centre, 2 right. */
	private static void text(PDPageContentStream cs, PDFont font, float size, int color, List<String> lines,
			float x0, float top, float width, int align) throws IOException {
		fill(cs, color);
		float y = top - size * 0.9f;
		for (String line : lines) {
			float lw = font.getStringWidth(line) / 1000f * size;
			float x = align == 1 ? x0 + (width - lw) / 2 : align == 2 ? x0 + width - lw : x0;
			cs.beginText();
			cs.setFont(font, size);
			cs.newLineAtOffset(x, y);
			cs.showText(line);
			cs.endText();
			y -= size * 1.15f;
		}
	}

	private static void image(PDDocument doc, PDPageContentStream cs, String pngPath, float x, float y, float w,
			float h) throws IOException {
		PDImageXObject picture = PDImageXObject.createFromFileByContent(new File(pngPath), doc);
		cs.drawImage(picture, x, y, w < 0 ? picture.getWidth() : w, h < 0 ? picture.getHeight() : h);
	}

	// ------------------------------------------------------------------ the callers' drawings

	/** Called with (path, rect, colour, line width, opacity, dash, points per stroke, x y pairs). */
	@Implementation
	protected static boolean drawInkAnnotation(String filePath, float[] rect, int color, float width, int opacity,
			float[] dash, int[] pointsPerStroke, float[] points) {
		return write(filePath, rect, 0, (doc, cs, w, h) -> {
			opacity(cs, opacity, false);
			stroke(cs, color, width, dash);
			cs.setLineCapStyle(1);
			cs.setLineJoinStyle(1);
			int at = 0;
			for (int count : pointsPerStroke) {
				for (int i = 0; i < count && at + 1 < points.length; i++, at += 2) {
					if (i == 0)
						cs.moveTo(points[at], points[at + 1]);
					else
						cs.lineTo(points[at], points[at + 1]);
				}
				if (count == 1)
					cs.lineTo(points[at - 2] + 0.01f, points[at - 1]);
				cs.stroke();
			}
		});
	}

	/** Called with (path, rect, icon PNG, icon x, icon y, colour); the icon is already tinted. */
	@Implementation
	protected static boolean drawTextNote(String filePath, float[] rect, String iconPath, int x, int y, int color) {
		return write(filePath, rect, 0, (doc, cs, w, h) -> image(doc, cs, iconPath, x, y, -1, -1));
	}

	@Implementation
	protected static boolean drawSound(String filePath, float[] rect, String iconPath, int x, int y, int color) {
		return write(filePath, rect, 0, (doc, cs, w, h) -> image(doc, cs, iconPath, x, y, -1, -1));
	}

	/** Called with (path, rect, line rectangles relative to rect, colour, page rotation, opacity). */
	@Implementation
	protected static boolean drawHighlight(String filePath, float[] rect, float[] quads, int color, int rotation,
			int opacity) {
		return write(filePath, rect, 0, (doc, cs, w, h) -> {
			opacity(cs, opacity, true);
			fill(cs, color);
			for (int i = 0; i + 3 < quads.length; i += 4)
				cs.addRect(quads[i], quads[i + 1], quads[i + 2] - quads[i], quads[i + 3] - quads[i + 1]);
			cs.fill();
		});
	}

	@Implementation
	protected static boolean drawUnderline(String filePath, float[] rect, float[] quads, int color, int rotation,
			int opacity) {
		return markupLine(filePath, rect, quads, color, rotation, opacity, 0.05f, false);
	}

	@Implementation
	protected static boolean drawStrikeOut(String filePath, float[] rect, float[] quads, int color, int rotation,
			int opacity) {
		return markupLine(filePath, rect, quads, color, rotation, opacity, 0.5f, false);
	}

	@Implementation
	protected static boolean drawSquiggly(String filePath, float[] rect, float[] quads, int color, int rotation,
			int opacity) {
		return markupLine(filePath, rect, quads, color, rotation, opacity, 0.08f, true);
	}

	/**
	 * A line along each text line at the given height of it (from the text's bottom as the page is
	 * shown: the page rotation decides which edge that is), straight or waved.
	 */
	private static boolean markupLine(String filePath, float[] rect, float[] quads, int color, int rotation,
			int opacity, float at, boolean wave) {
		int angle = ((rotation % 360) + 360) % 360;
		return write(filePath, rect, 0, (doc, cs, w, h) -> {
			opacity(cs, opacity, false);
			for (int i = 0; i + 3 < quads.length; i += 4) {
				float l = quads[i], b = quads[i + 1], r = quads[i + 2], t = quads[i + 3];
				boolean vertical = angle == 90 || angle == 270;
				float thickness = Math.max(0.5f, (vertical ? r - l : t - b) / 14f);
				stroke(cs, color, thickness, null);
				// from the text's start to its end, at the line's place across it
				float sx, sy, ex, ey;
				if (angle == 90) {
					float x = r - (r - l) * at;
					sx = x; sy = b; ex = x; ey = t;
				} else if (angle == 180) {
					float y = t - (t - b) * at;
					sx = r; sy = y; ex = l; ey = y;
				} else if (angle == 270) {
					float x = l + (r - l) * at;
					sx = x; sy = t; ex = x; ey = b;
				} else {
					float y = b + (t - b) * at;
					sx = l; sy = y; ex = r; ey = y;
				}
				cs.moveTo(sx, sy);
				if (wave) {
					float len = (float) Math.hypot(ex - sx, ey - sy);
					float step = thickness * 3f;
					float ux = (ex - sx) / len, uy = (ey - sy) / len;
					int k = 0;
					for (float s = step; s < len + step; s += step, k++) {
						float d = Math.min(s, len);
						float off = (k % 2 == 0 ? 1 : -1) * thickness * 1.5f;
						cs.lineTo(sx + ux * d - uy * off, sy + uy * d + ux * off);
					}
				} else {
					cs.lineTo(ex, ey);
				}
				cs.stroke();
			}
		});
	}

	/** Called with (path, rect, the two end points relative to rect, colour, opacity, line-ending code, width, dash). */
	@Implementation
	protected static boolean drawLine(String filePath, float[] rect, float[] points, int color, int opacity,
			int lineEnding, float width, float[] dash) {
		return write(filePath, rect, 0, (doc, cs, w, h) -> {
			opacity(cs, opacity, false);
			stroke(cs, color, width, dash);
			fill(cs, color);
			cs.moveTo(points[0], points[1]);
			cs.lineTo(points[2], points[3]);
			cs.stroke();
			endings(cs, points, 2, width, lineEnding);
		});
	}

	/**
	 * Called with (path, text colour, background, border colour, rect, text size, border width,
	 * text, wrap, page rotation, opacity).
	 */
	@Implementation
	protected static boolean drawFreeText(String filePath, int textColor, int background, int borderColor,
			float[] rect, float textSize, float borderWidth, String content, boolean wrap, int rotation, int opacity) {
		return write(filePath, rect, rotation, (doc, cs, w, h) -> {
			opacity(cs, opacity, false);
			if (visible(background)) {
				fill(cs, background);
				cs.addRect(0, 0, w, h);
				cs.fill();
			}
			if (borderWidth > 0 && visible(borderColor)) {
				stroke(cs, borderColor, borderWidth, null);
				cs.addRect(borderWidth / 2, borderWidth / 2, w - borderWidth, h - borderWidth);
				cs.stroke();
			}
			float pad = borderWidth + 2;
			PDFont font = font(doc, false);
			float size = textSize > 0 ? textSize : 12;
			text(cs, font, size, textColor, lines(font, size, content == null ? "" : content, w - 2 * pad, wrap), pad,
					h - pad, w - 2 * pad, 0);
		});
	}

	/**
	 * Called with (square or circle, path, rect, colour, opacity, width, dash, cloudy, filled, fill
	 * colour, cloud bump spacing, cloud bump height).
	 */
	@Implementation
	protected static boolean drawSquareCircle(boolean isSquare, String filePath, float[] rect, int color, int opacity,
			float width, float[] dash, boolean cloudy, boolean hasFill, int fillColor, float bumpSpacing,
			float bumpHeight) {
		return write(filePath, rect, 0, (doc, cs, w, h) -> {
			opacity(cs, opacity, false);
			stroke(cs, color, width, cloudy ? null : dash);
			fill(cs, fillColor);
			float inset = width / 2 + (cloudy ? bumpHeight / 8f : 0);
			float x0 = inset, y0 = inset, x1 = w - inset, y1 = h - inset;
			if (cloudy) {
				cloud(cs, isSquare, x0, y0, x1, y1, bumpSpacing / 2f, bumpHeight / 8f);
			} else if (isSquare) {
				cs.addRect(x0, y0, x1 - x0, y1 - y0);
			} else {
				ellipse(cs, x0, y0, x1, y1);
			}
			if (hasFill)
				cs.fillAndStroke();
			else
				cs.stroke();
		});
	}

	/** A cloudy border: bumps about spacing long bulging height outwards along the shape. */
	private static void cloud(PDPageContentStream cs, boolean square, float x0, float y0, float x1, float y1,
			float spacing, float height) throws IOException {
		List<float[]> outline = new ArrayList<>();
		if (square) {
			float[][] corners = { { x0, y0 }, { x1, y0 }, { x1, y1 }, { x0, y1 } };
			for (int c = 0; c < 4; c++) {
				float[] a = corners[c], b = corners[(c + 1) % 4];
				int n = Math.max(1, Math.round((float) Math.hypot(b[0] - a[0], b[1] - a[1]) / spacing));
				for (int i = 0; i < n; i++)
					outline.add(new float[] { a[0] + (b[0] - a[0]) * i / n, a[1] + (b[1] - a[1]) * i / n });
			}
		} else {
			float cx = (x0 + x1) / 2, cy = (y0 + y1) / 2, rx = (x1 - x0) / 2, ry = (y1 - y0) / 2;
			int n = Math.max(6, Math.round((float) (Math.PI * (rx + ry)) / spacing));
			for (int i = 0; i < n; i++) {
				double a = 2 * Math.PI * i / n;
				outline.add(new float[] { cx + rx * (float) Math.cos(a), cy + ry * (float) Math.sin(a) });
			}
		}
		float[] first = outline.get(0);
		cs.moveTo(first[0], first[1]);
		for (int i = 0; i < outline.size(); i++) {
			float[] a = outline.get(i), b = outline.get((i + 1) % outline.size());
			float len = (float) Math.hypot(b[0] - a[0], b[1] - a[1]);
			if (len == 0)
				continue;
			// outward normal of a counter-clockwise walk
			float nx = (b[1] - a[1]) / len * height * 1.33f, ny = -(b[0] - a[0]) / len * height * 1.33f;
			cs.curveTo(a[0] + nx, a[1] + ny, b[0] + nx, b[1] + ny, b[0], b[1]);
		}
		cs.closePath();
	}

	/**
	 * Called with (polygon or polyline, path, rect, points relative to rect, colour, opacity, width,
	 * dash, filled, fill colour, line-ending code).
	 */
	@Implementation
	protected static boolean drawPolygonPolyline(boolean isPolygon, String filePath, float[] rect, float[] points,
			int color, int opacity, float width, float[] dash, boolean hasFill, int fillColor, int lineEnding) {
		return write(filePath, rect, 0, (doc, cs, w, h) -> {
			int n = points.length / 2;
			if (n < 2)
				return;
			opacity(cs, opacity, false);
			stroke(cs, color, width, dash);
			fill(cs, isPolygon && hasFill ? fillColor : color);
			cs.moveTo(points[0], points[1]);
			for (int i = 1; i < n; i++)
				cs.lineTo(points[2 * i], points[2 * i + 1]);
			if (isPolygon) {
				cs.closePath();
				if (hasFill)
					cs.fillAndStroke();
				else
					cs.stroke();
			} else {
				cs.stroke();
				fill(cs, color);
				endings(cs, points, n, width, lineEnding);
			}
		});
	}

	/**
	 * Called with (path, text colour, background, gradient colour, rect, text size, author line
	 * size, border width, name, author and date, align, type (0 standard, 1 sign here, 2 dynamic),
	 * revised, confidential, rotation). Background colours of 0 mean none.
	 */
	@Implementation
	protected static boolean drawStamp(String filePath, int textColor, int background, int gradient, float[] rect,
			float textSize, float authorSize, float border, String name, String authorDate, int align, int type,
			boolean isRevised, boolean isConfidential, int rotation) {
		return write(filePath, rect, rotation, (doc, cs, w, h) -> {
			float bw = Math.max(border, 1f);
			float radius = Math.min(w, h) / 6f;
			roundRect(cs, bw / 2, bw / 2, w - bw, h - bw, radius);
			if (background != 0) {
				fill(cs, background);
				cs.fill();
				if (gradient != 0) {
					// the lower half in the gradient's second colour
					fill(cs, gradient);
					cs.addRect(bw, bw, w - 2 * bw, (h - 2 * bw) / 2);
					cs.fill();
				}
				roundRect(cs, bw / 2, bw / 2, w - bw, h - bw, radius);
			}
			stroke(cs, textColor, bw, null);
			cs.stroke();
			PDFont font = font(doc, !isRevised);
			float size = textSize > 0 ? textSize : Math.max(h / 3f, 6f);
			float pad = bw + radius / 2;
			List<String> title = lines(font, size, name == null ? "" : name, w - 2 * pad, false);
			boolean withAuthor = type == 2 && authorDate != null && !authorDate.isEmpty();
			float small = authorSize > 0 ? authorSize : size / 2f;
			float block = size * 1.15f * title.size() + (withAuthor ? small * 1.15f : 0);
			float top = h / 2 + block / 2;
			text(cs, font, size, textColor, title, pad, top, w - 2 * pad, align);
			if (withAuthor) {
				PDFont plain = font(doc, false);
				text(cs, plain, small, textColor, lines(plain, small, authorDate, w - 2 * pad, false), pad,
						top - size * 1.15f * title.size(), w - 2 * pad, align);
			}
		});
	}

	private static void roundRect(PDPageContentStream cs, float x, float y, float w, float h, float r)
			throws IOException {
		float k = r * KAPPA;
		cs.moveTo(x + r, y);
		cs.lineTo(x + w - r, y);
		cs.curveTo(x + w - r + k, y, x + w, y + r - k, x + w, y + r);
		cs.lineTo(x + w, y + h - r);
		cs.curveTo(x + w, y + h - r + k, x + w - r + k, y + h, x + w - r, y + h);
		cs.lineTo(x + r, y + h);
		cs.curveTo(x + r - k, y + h, x, y + h - r + k, x, y + h - r);
		cs.lineTo(x, y + r);
		cs.curveTo(x, y + r - k, x + r - k, y, x + r, y);
		cs.closePath();
	}

	/**
	 * Called with (path, border colour, background, text colour, alignment (0 left, 1 centre, 2
	 * right), rect, text size (0 fits the height), border width, value, multiline, rotation).
	 */
	@Implementation
	protected static boolean drawWidgetText(String filePath, int borderColor, int background, int textColor,
			int align, float[] rect, float textSize, float borderWidth, String text, boolean multiline,
			int rotation) {
		return write(filePath, rect, rotation, (doc, cs, w, h) -> {
			if (visible(background)) {
				fill(cs, background);
				cs.addRect(0, 0, w, h);
				cs.fill();
			}
			if (visible(borderColor) && borderWidth > 0) {
				stroke(cs, borderColor, borderWidth, null);
				cs.addRect(borderWidth / 2, borderWidth / 2, w - borderWidth, h - borderWidth);
				cs.stroke();
			}
			PDFont font = font(doc, false);
			float pad = borderWidth + 1;
			float size = textSize > 0 ? textSize : Math.max(4f, Math.min(12f, (h - 2 * pad) / 1.2f));
			List<String> lines = lines(font, size, text == null ? "" : text, w - 2 * pad, multiline);
			if (!multiline && lines.size() > 1)
				lines = lines.subList(0, 1);
			float top = multiline ? h - pad : (h + size) / 2 + size * 0.1f;
			cs.beginMarkedContent(COSName.TX);
			cs.saveGraphicsState();
			cs.addRect(pad, pad, w - 2 * pad, h - 2 * pad);
			cs.clip();
			text(cs, font, size, textColor, lines, pad + 1, top, w - 2 * pad - 2, align);
			cs.restoreGraphicsState();
			cs.endMarkedContent();
		});
	}

	/** Called with (path, stamp PNG, rect, page rotation): the picture fills the rectangle, upright as shown. */
	@Implementation
	protected static boolean drawCustomStamp(String filePath, String pngPath, float[] rect, int rotation) {
		return write(filePath, rect, rotation, (doc, cs, w, h) -> image(doc, cs, pngPath, 0, 0, w, h));
	}
}
