/*
 * Builds each frame's transform from a Camera rotation, which gives a turn in depth about a
 * vertical line.
 */
package cn.gardario.wechatsime;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the view about the Y axis through (centerX, centerY), from fromDegrees to toDegrees.
 */
public class Rotate3D extends Animation {
	private final float fromDegrees;
	private final float toDegrees;
	private final float centerX;
	private final float centerY;
	private final Camera camera = new Camera();

	public Rotate3D(float fromDegrees, float toDegrees, float centerX, float centerY) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The angle is linear in interpolatedTime: going from 0 to 90, time 0.5 gives 45 degrees.
		// Any easing comes from the animation's interpolator.
		float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		// The camera rotates about the origin, so points are first moved to put the centre at the
		// origin and moved back afterwards.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
