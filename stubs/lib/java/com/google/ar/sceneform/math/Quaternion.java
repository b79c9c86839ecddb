// Stand-in for Sceneform (com.google.ar.sceneform, not served by any registry): a rotation as a unit quaternion.
package com.google.ar.sceneform.math;

public class Quaternion {
    public float x;
    public float y;
    public float z;
    public float w = 1f;

    public Quaternion() { }

    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /** Rotation of angleDegrees about axis (a zero axis gives no rotation). */
    public static Quaternion axisAngle(Vector3 axis, float angleDegrees) {
        double length = Math.sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z);
        if (length == 0) return new Quaternion();
        double half = Math.toRadians(angleDegrees) / 2, s = Math.sin(half) / length;
        return new Quaternion((float) (axis.x * s), (float) (axis.y * s), (float) (axis.z * s), (float) Math.cos(half));
    }

    /** lhs * rhs: rotating by the result is rotating by rhs, then by lhs. */
    public static Quaternion multiply(Quaternion lhs, Quaternion rhs) {
        return new Quaternion(
                lhs.w * rhs.x + lhs.x * rhs.w + lhs.y * rhs.z - lhs.z * rhs.y,
                lhs.w * rhs.y - lhs.x * rhs.z + lhs.y * rhs.w + lhs.z * rhs.x,
                lhs.w * rhs.z + lhs.x * rhs.y - lhs.y * rhs.x + lhs.z * rhs.w,
                lhs.w * rhs.w - lhs.x * rhs.x - lhs.y * rhs.y - lhs.z * rhs.z);
    }

    public Quaternion inverted() {
        float n = x * x + y * y + z * z + w * w;
        return new Quaternion(-x / n, -y / n, -z / n, w / n);
    }

    public Vector3 rotateVector(Vector3 v) {
        Quaternion r = multiply(multiply(this, new Quaternion(v.x, v.y, v.z, 0f)), inverted());
        return new Vector3(r.x, r.y, r.z);
    }

    /** Spherical interpolation from a (t = 0) to b (t = 1) along the shorter arc. */
    public static Quaternion slerp(Quaternion a, Quaternion b, float t) {
        double dot = a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w;
        float sign = dot < 0 ? -1f : 1f;
        dot = Math.abs(dot);
        double wa = 1 - t, wb = t;
        if (dot < 0.9995) {
            double theta = Math.acos(dot), sin = Math.sin(theta);
            wa = Math.sin((1 - t) * theta) / sin;
            wb = Math.sin(t * theta) / sin;
        }
        wb *= sign;
        Quaternion q = new Quaternion((float) (wa * a.x + wb * b.x), (float) (wa * a.y + wb * b.y), (float) (wa * a.z + wb * b.z), (float) (wa * a.w + wb * b.w));
        float n = (float) Math.sqrt(q.x * q.x + q.y * q.y + q.z * q.z + q.w * q.w);
        return new Quaternion(q.x / n, q.y / n, q.z / n, q.w / n);
    }

    @Override
    public String toString() {
        return "[x=" + x + ", y=" + y + ", z=" + z + ", w=" + w + "]";
    }
}
