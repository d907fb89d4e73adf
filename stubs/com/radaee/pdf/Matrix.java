/*
 * Stand-in for RadaeePDF's com.radaee.pdf.Matrix (native PDF renderer, not to be had here).
 * An affine map from page coordinates (PDF points, y up, origin at the page box's lower left)
 * to bitmap pixels (y down): x' = a*x + c*y + e, y' = b*x + d*y + f.
 */
package com.radaee.pdf;

import java.awt.geom.AffineTransform;

public class Matrix {
	final float a, b, c, d, e, f;

	/** Scale and translation only: x' = sx*x + tx, y' = sy*y + ty. */
	public Matrix(float sx, float sy, float tx, float ty) {
		this(sx, 0, 0, sy, tx, ty);
	}

	public Matrix(float a, float b, float c, float d, float e, float f) {
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
		this.e = e;
		this.f = f;
	}

	/** The native matrix is freed here; this one holds no native memory, so nothing is left to free. */
	public void Destroy() {
	}

	AffineTransform toTransform() {
		return new AffineTransform(a, b, c, d, e, f);
	}
}
