package com.selrobex.drasator.index;

import java.util.Objects;

/**
 * Creates quads. Quads are equal when their four ids are.
 */
public final class Quads {
	private Quads() {
	}

	public static Quad create(final long theX, final long theY, final long theZ, final long theContext) {
		return new QuadImpl(theX, theY, theZ, theContext);
	}

	public static MutableQuad mutable(final long theX, final long theY, final long theZ, final long theContext) {
		return new QuadImpl(theX, theY, theZ, theContext);
	}

	private static final class QuadImpl implements MutableQuad {
		private long mX, mY, mZ, mContext;

		private QuadImpl(final long theX, final long theY, final long theZ, final long theContext) {
			mX = theX;
			mY = theY;
			mZ = theZ;
			mContext = theContext;
		}

		@Override
		public long getX() {
			return mX;
		}

		@Override
		public long getY() {
			return mY;
		}

		@Override
		public long getZ() {
			return mZ;
		}

		@Override
		public long getContext() {
			return mContext;
		}

		@Override
		public void setX(final long theX) {
			mX = theX;
		}

		@Override
		public void setY(final long theY) {
			mY = theY;
		}

		@Override
		public void setZ(final long theZ) {
			mZ = theZ;
		}

		@Override
		public void setContext(final long theContext) {
			mContext = theContext;
		}

		@Override
		public boolean equals(final Object theObj) {
			if (!(theObj instanceof Quad)) {
				return false;
			}
			final Quad aQuad = (Quad) theObj;
			return mX == aQuad.getX() && mY == aQuad.getY() && mZ == aQuad.getZ() && mContext == aQuad.getContext();
		}

		@Override
		public int hashCode() {
			return Objects.hash(mX, mY, mZ, mContext);
		}

		@Override
		public String toString() {
			return "(" + mX + ", " + mY + ", " + mZ + ", " + mContext + ")";
		}
	}
}
