/*
 * Holds a 3x4 affine transform: three rotation rows plus a translation column, starting as the
 * identity. rotateX and rotateY combine rows in place, and apply maps a 3-element point.
 */
package com.solvarex.appygeekchina.widget;

class Matrix {

    private float m_xx = 1;
    private float m_xy = 0;
    private float m_xz = 0;
    private float m_xt = 0;

    private float m_yx = 0;
    private float m_yy = 1;
    private float m_yz = 0;
    private float m_yt = 0;

    private float m_zx = 0;
    private float m_zy = 0;
    private float m_zz = 1;
    private float m_zt = 0;

    public Matrix() {
    }

    /**
     * The angle is in radians and only the y and z rows change. Example: from the identity,
     * rotateX(π/2) makes the y row (0,0,1) and the z row (0,-1,0), so apply maps (0,1,0) to
     * (0,0,-1).
     */
    public void rotateX(float angle) {
        float ca = (float) Math.cos(angle);
        float sa = (float) Math.sin(angle);
        float Nyx = +m_yx * ca + m_zx * sa;
        float Nyy = +m_yy * ca + m_zy * sa;
        float Nyz = +m_yz * ca + m_zz * sa;
        float Nyt = +m_yt * ca + m_zt * sa;
        float Nzx = -m_yx * sa + m_zx * ca;
        float Nzy = -m_yy * sa + m_zy * ca;
        float Nzz = -m_yz * sa + m_zz * ca;
        float Nzt = -m_yt * sa + m_zt * ca;
        m_yx = Nyx;
        m_yy = Nyy;
        m_yz = Nyz;
        m_yt = Nyt;
        m_zx = Nzx;
        m_zy = Nzy;
        m_zz = Nzz;
        m_zt = Nzt;
    }

    /**
     * Mixes only the x and z rows, so the y row is unchanged.
     */
    public void rotateY(float angle) {
        float ca = (float) Math.cos(angle);
        float sa = (float) Math.sin(angle);
        float Nxx = +m_xx * ca - m_zx * sa;
        float Nxy = +m_xy * ca - m_zy * sa;
        float Nxz = +m_xz * ca - m_zz * sa;
        float Nxt = +m_xt * ca - m_zt * sa;
        float Nzx = +m_zx * ca + m_xx * sa;
        float Nzy = +m_zy * ca + m_xy * sa;
        float Nzz = +m_zz * ca + m_xz * sa;
        float Nzt = +m_zt * ca + m_xt * sa;
        m_xx = Nxx;
        m_xy = Nxy;
        m_xz = Nxz;
        m_xt = Nxt;
        m_zx = Nzx;
        m_zy = Nzy;
        m_zz = Nzz;
        m_zt = Nzt;
    }

    /**
     * p needs at least three elements. All inputs are read before any write, so transforming in
     * place is correct.
     */
    public void apply(float[] p) {
        float x = p[0];
        float y = p[1];
        float z = p[2];
        p[0] = m_xx * x + m_xy * y + m_xz * z + m_xt;
        p[1] = m_yx * x + m_yy * y + m_yz * z + m_yt;
        p[2] = m_zx * x + m_zy * y + m_zz * z + m_zt;
    }
}
