/*
 * Holds a mutable pair of float coordinates. The two add overloads behave differently: the vector
 * form leaves both operands untouched, while the float form shifts this vector in place.
 */
package com.hg.livewf;

/**
 * A mutable 2D vector. add(Vector2D) returns the sum as a new vector; add(float, float) moves this
 * one.
 */
public class Vector2D {

    private float x;
    private float y;

    public Vector2D(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The other vector's components are read once, so later changes to the argument do not reach
     * this vector.
     */
    public void set(Vector2D vector) {
        set(vector.getX(), vector.getY());
    }

    public Vector2D add(Vector2D vector) {
        return new Vector2D(x + vector.getX(), y + vector.getY());
    }

    public Vector2D add(float x, float y) {
        this.x += x;
        this.y += y;
        // Returning this lets in-place moves be chained, but the caller gets no separate copy.
        return this;
    }

    /**
     * Callers that must keep a position while moving another vector need this copy, since
     * add(float, float) changes the vector it is called on.
     */
    public Vector2D copy() {
        return new Vector2D(x, y);
    }

}
