/*
 * A value holder for a highlighted rectangle with optional text, a maximum text width and an arrow
 * given by a direction and a length. The direction is stored only in radians, and the degree
 * getter and setter convert on each call, so both views of the angle stay in step.
 */
package com.belneza.connect.ui;

import android.graphics.RectF;

public class Knockout {

	public static final float DEFAULT_ARROW_LENGTH = 60;
	private RectF rect;
	private String text;
	/**
	 * Boxed so it can be null, as the rectangle-only constructor leaves it.
	 */
	private Integer maxTextWidth;
	private double arrowDirection;
	private float arrowLength = DEFAULT_ARROW_LENGTH;

	
	public Knockout(RectF rect, String text, Integer maxTextWidth,	float arrowDirectionInDegrees, float arrowLength) {
		this.rect = rect;
		this.text = text;
		this.maxTextWidth = maxTextWidth;
		setArrowDirectionInDegrees(arrowDirectionInDegrees);
		this.arrowLength = arrowLength;
	}
	
	/**
	 * The arrow direction is 0 and the arrow length is 0, not DEFAULT_ARROW_LENGTH.
	 */
	public Knockout(RectF rect) {
		this(rect, null, null, 0, 0);
	}
	
	public Knockout(RectF rect, String text, Integer maxTextWidth,	float arrowDirectionInDegrees) {
		this(rect, text, maxTextWidth, arrowDirectionInDegrees, DEFAULT_ARROW_LENGTH);
	}
	
	public RectF getRect() {
		return rect;
	}

	public void setRect(RectF rect) {
		this.rect = rect;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Integer getMaxTextWidth() {
		return maxTextWidth;
	}
	
	public void setMaxTextWidth(Integer maxTextWidth) {
		this.maxTextWidth = maxTextWidth;
	}
	
	public double getArrowDirection() {
		return arrowDirection;
	}
	
	public void setArrowDirection(double arrowDirection) {
		this.arrowDirection = arrowDirection;
	}
	
	public float getArrowDirectionInDegrees() {
		// For example, a stored value of π/2 returns 90.
		return (float)(arrowDirection * 180 / Math.PI);
	}
	
	public void setArrowDirectionInDegrees(float arrowDirectionInDegrees) {
		// For example, 90 degrees is stored as π/2, about 1.5708.
		arrowDirection = (arrowDirectionInDegrees * Math.PI) / 180;
	}

	public float getArrowLength() {
		return arrowLength;
	}

	public void setArrowLength(float arrowLength) {
		this.arrowLength = arrowLength;
	}
	
	
}
