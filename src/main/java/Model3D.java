/*
 * Loads a mesh from a little-endian resource and draws it with the MascotCapsule renderer held in
 * Renderer3D. load expands the indexed vertices and texture pairs into flat per-corner tables and
 * copies them to int arrays. rebuildBuffers then keeps a base copy, m_vt_gd, and resets the
 * drawing flags. scaleColors changes the pair table permanently, while offsetColors recomputes it
 * from the base copy. translate and rotate build up the local transform m_offTrs, which render
 * combines with Renderer3D.matrix.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.m3g.Transform;

public final class Model3D {
    private static byte[] data;

    private static int readPos;

    private Effect3D effect;

    private int m_flg;

    private short m_vtxTbl[];

    private short m_txrptTbl[];

    private int m_vt_vtxTbl[];

    private int m_vt_txrptTbl[];

    private int m_vt_gd[];

    private int work[];

    private AffineTrans m_offTrs;

    private AffineTrans m_offTrsRot;

    private AffineTrans m_txrTrs;

    private Vector3D vtr;

    public Model3D() {
        new Transform();
        vtr = new Vector3D();
        m_txrTrs = new AffineTrans();
        m_offTrs = new AffineTrans();
        m_offTrs.setIdentity();
        m_offTrsRot = new AffineTrans();
        m_offTrsRot.setIdentity();
        m_offTrsRot.rotationX(3072);
        effect = new Effect3D();
    }

    public Model3D(int fileNumber) {
        new Transform();
        vtr = new Vector3D();
        m_txrTrs = new AffineTrans();
        m_offTrs = new AffineTrans();
        m_offTrs.setIdentity();
        m_offTrsRot = new AffineTrans();
        m_offTrsRot.setIdentity();
        m_offTrsRot.rotationX(3072);
        effect = new Effect3D();
        load(fileNumber);
    }

    // Reads a little-endian 32-bit integer from the loaded resource
    private static int readInt() {
        // Masking each byte with 0xff stops sign extension; bytes 0x10, 0, 0, 0 give 16. data and
        // readPos are static, so they are shared by every instance, and load resets readPos.
        int i = data[readPos] & 0xff | (data[readPos + 1] & 0xff) << 8 | (data[readPos + 2] & 0xff) << 16
                | (data[readPos + 3] & 0xff) << 24;
        readPos += 4;
        return i;
    }

    /**
     * The resource holds, in order: point and triangle counts, three ints per point, three indices
     * per triangle, a pair count with its pairs, and then a count of per-triangle index triples
     * into those pairs.
     */
    private void load(int fileNumber) {
        data = Device.loadResource(fileNumber);
        readPos = 0;
        int points = readInt();
        int triangles = readInt();
        short vertices[] = new short[points * 3];
        short triangulation[] = new short[triangles * 3];
        // The first value goes to slot 0, the second is negated into slot 2 and the third goes to
        // slot 1, so the last two axes swap. A point stored as 1, 2, 3 becomes 1, 3, -2.
        for (int i = 0; i < points; i++) {
            vertices[i * 3] = (short) readInt();
            vertices[i * 3 + 2] = (short) - readInt();
            vertices[i * 3 + 1] = (short) readInt();
        }

        for (int i = 0; i < triangles; i++) {
            triangulation[i * 3] = (short) readInt();
            triangulation[i * 3 + 1] = (short) readInt();
            triangulation[i * 3 + 2] = (short) readInt();
        }

        int size = readInt();
        short uvTriangulation[] = new short[size << 1];
        for (int i = 0; i < size; i++) {
            uvTriangulation[i << 1] = (short) readInt();
            // The second value of each pair is flipped as 256 - v, so 0 becomes 256 and 256
            // becomes 0.
            uvTriangulation[(i << 1) + 1] = (short) (256 - readInt());
        }

        // These triples index the pairs above, one triple per triangle, and are used as uv0, uv1
        // and uv2 below.
        int colorCount = readInt();
        int colors[] = new int[colorCount * 3];
        for (int i = 0; i < colorCount; i++) {
            colors[i * 3] = readInt();
            colors[i * 3 + 1] = readInt();
            colors[i * 3 + 2] = readInt();
        }

        m_txrptTbl = new short[triangles * 3 * 3];
        m_vtxTbl = new short[triangles * 3 << 1];
        // Corners are written as v0, v2, v1, so triangle (0,1,2) is stored as 0, 2, 1. Its texture
        // pairs follow the same order, nine coordinates and six pair values per triangle.
        for (int i = 0; i < m_txrptTbl.length / 9; i++) {
            short v0 = triangulation[i * 3];
            short v2 = triangulation[i * 3 + 2];
            short v1 = triangulation[i * 3 + 1];
            int uv0 = -1;
            int uv2 = -1;
            int uv1 = -1;
            if (colorCount > 0) {
                uv0 = colors[i * 3];
                uv2 = colors[i * 3 + 2];
                uv1 = colors[i * 3 + 1];
            }
            m_txrptTbl[i * 9] = vertices[v0 * 3];
            m_txrptTbl[i * 9 + 1] = vertices[v0 * 3 + 1];
            m_txrptTbl[i * 9 + 2] = vertices[v0 * 3 + 2];
            m_txrptTbl[i * 9 + 3] = vertices[v2 * 3];
            m_txrptTbl[i * 9 + 4] = vertices[v2 * 3 + 1];
            m_txrptTbl[i * 9 + 5] = vertices[v2 * 3 + 2];
            m_txrptTbl[i * 9 + 6] = vertices[v1 * 3];
            m_txrptTbl[i * 9 + 7] = vertices[v1 * 3 + 1];
            m_txrptTbl[i * 9 + 8] = vertices[v1 * 3 + 2];
            if (size > 0) {
                m_vtxTbl[i * 6] = uvTriangulation[uv0 << 1];
                m_vtxTbl[i * 6 + 1] = uvTriangulation[(uv0 << 1) + 1];
                m_vtxTbl[i * 6 + 2] = uvTriangulation[uv2 << 1];
                m_vtxTbl[i * 6 + 3] = uvTriangulation[(uv2 << 1) + 1];
                m_vtxTbl[i * 6 + 4] = uvTriangulation[uv1 << 1];
                m_vtxTbl[i * 6 + 5] = uvTriangulation[(uv1 << 1) + 1];
            }
        }

        // The renderer takes int arrays, so both short tables are widened element by element.
        m_vt_vtxTbl = new int[m_txrptTbl.length];
        for (int i = 0; i < m_vt_vtxTbl.length; i++) {
            m_vt_vtxTbl[i] = m_txrptTbl[i];
        }

        if (m_vtxTbl != null) {
            m_vt_txrptTbl = new int[m_vtxTbl.length];
            for (int i = 0; i < m_vt_txrptTbl.length; i++) {
                m_vt_txrptTbl[i] = m_vtxTbl[i];
            }

        }
        work = new int[m_vt_vtxTbl.length / 3];
        rebuildBuffers();
    }

    /**
     * Each even entry is multiplied by redScale and each odd entry by greenScale, then shifted
     * right by 8, so 256 keeps a value and 128 halves it: 200*128>>8 = 100. rebuildBuffers then
     * makes the result the new base for offsetColors.
     */
    public final void scaleColors(int redScale, int greenScale) {
        for (int i = 0; i < m_vt_txrptTbl.length / 2; i++) {
            m_vt_txrptTbl[i << 1] *= redScale;
            m_vt_txrptTbl[(i << 1) + 1] *= greenScale;
            m_vt_txrptTbl[i << 1] >>= 8;
            m_vt_txrptTbl[(i << 1) + 1] >>= 8;
        }

        rebuildBuffers();
    }

    /**
     * Stores the colour in work[0] and sets flag 0x400; offsetColors clears that flag again.
     */
    public final void setColor(int color) {
        m_flg |= 0x400;
        work[0] = color;
    }

    /**
     * m_flg is overwritten here, so bits set earlier by enableTransparency or offsetColors are
     * lost; set them again after scaling.
     */
    private void rebuildBuffers() {
        m_flg = 0x3000008;
        work = new int[12];
        if (m_vt_txrptTbl != null) {
            m_vt_gd = new int[m_vt_txrptTbl.length];
            for (int i = 0; i < m_vt_txrptTbl.length; i++)
                m_vt_gd[i] = m_vt_txrptTbl[i];
        }
        setColor(0xffffff);
    }

    /**
     * Values are computed from the base copy, so repeated calls do not add up. Only the upper
     * bound is clamped: 240 + 30 gives 255.
     */
    public final void offsetColors(int redOffset, int greenOffset) {
        m_flg &= ~0x400;
        m_flg |= 0x3000;
        for (int i = 0; i < m_vt_txrptTbl.length / 2; i++) {
            m_vt_txrptTbl[i << 1] = m_vt_gd[i << 1] + redOffset;
            if (m_vt_txrptTbl[i << 1] > 255)
                m_vt_txrptTbl[i << 1] = 255;
            m_vt_txrptTbl[(i << 1) + 1] = m_vt_gd[(i << 1) + 1] + greenOffset;
            if (m_vt_txrptTbl[(i << 1) + 1] > 255)
                m_vt_txrptTbl[(i << 1) + 1] = 255;
        }

    }

    /**
     * Sets the Effect3D transparency and adds bits 0x40 and 8 to the primitive flags.
     */
    public final void enableTransparency() {
        effect.setTransparency(true);
        m_flg |= 0x40;
        m_flg |= 8;
    }

    public final void resetTransform() {
        m_offTrs.setIdentity();
    }

    /**
     * Fractions are truncated by the int casts, so 1.7 becomes 1. The step is multiplied into
     * m_offTrs, so moves add up until resetTransform.
     */
    public final void translate(float x, float y, float z) {
        m_txrTrs.setIdentity();
        m_txrTrs.m03 = (int) x;
        m_txrTrs.m13 = (int) y;
        m_txrTrs.m23 = (int) z;
        m_offTrs.mul(m_txrTrs);
    }

    /**
     * Uses a caller's AffineTrans in place of m_offTrs, such as one returned by getTransform.
     */
    public final void renderWith(Object matrixPtr) {
        FigureLayout figurelayout = Renderer3D.layout;
        m_txrTrs.mul(Renderer3D.matrix, (AffineTrans) matrixPtr);
        figurelayout.setAffineTrans(m_txrTrs);
        // After load the 0x3000000 bits set by rebuildBuffers are never cleared, so the count is
        // length/9, the triangle count. The pair table serves as both the second and third array
        // when present.
        Renderer3D.renderer.renderPrimitives(Renderer3D.textures[0], 0, 0, Renderer3D.layout, effect, m_flg,
                (m_flg & 0x3000000) != 0 ? m_vt_vtxTbl.length / 9 : m_vt_vtxTbl.length / 12, m_vt_vtxTbl,
                m_vt_txrptTbl != null ? m_vt_txrptTbl : m_vt_vtxTbl, m_vt_txrptTbl != null ? m_vt_txrptTbl : m_vt_vtxTbl,
                work);
    }

    public final void render() {
        FigureLayout figurelayout = Renderer3D.layout;
        m_txrTrs.mul(Renderer3D.matrix, m_offTrs);
        figurelayout.setAffineTrans(m_txrTrs);
        Renderer3D.renderer.renderPrimitives(Renderer3D.textures[0], 0, 0, Renderer3D.layout, effect, m_flg,
                (m_flg & 0x3000000) != 0 ? m_vt_vtxTbl.length / 9 : m_vt_vtxTbl.length / 12, m_vt_vtxTbl,
                m_vt_txrptTbl != null ? m_vt_txrptTbl : m_vt_vtxTbl, m_vt_txrptTbl != null ? m_vt_txrptTbl : m_vt_vtxTbl,
                work);
    }

    public final void rotate(float angle, float x, float y, float z) {
        // The axis is built from x, y and z, while angle gives the angle, all in 4096-unit fixed
        // point.
        vtr.set((int) (x * 4096F), (int) (y * 4096F), (int) (z * 4096F));
        // unit() normalises the axis, so (0,2,0) turns the same as (0,1,0); an angle of 0.25
        // becomes 1024.
        vtr.unit();
        m_txrTrs.setIdentity();
        m_txrTrs.setRotation(vtr, (int) (angle * 4096F));
        m_offTrs.mul(m_txrTrs);
    }

    /**
     * Returns the live transform itself, so later translate or rotate calls change what the caller
     * holds.
     */
    public final Object getTransform() {
        return m_offTrs;
    }

    public final void setTransform(Object matrixPtr) {
        AffineTrans src = (AffineTrans) matrixPtr;
        m_offTrs.set(src);
    }

    /**
     * Works in strides of four and leaves every fourth value untouched. Rotation entries are
     * scaled by 1/4096 while translation is used as is, so m00 = 4096 becomes 1.0.
     */
    public final void transformVertices(float[] vertices) {
        float m00 = m_offTrs.m00 * 0.00024414062F;
        float m01 = m_offTrs.m01 * 0.00024414062F;
        float m02 = m_offTrs.m02 * 0.00024414062F;
        float m03 = m_offTrs.m03;
        float m10 = m_offTrs.m10 * 0.00024414062F;
        float m11 = m_offTrs.m11 * 0.00024414062F;
        float m12 = m_offTrs.m12 * 0.00024414062F;
        float m13 = m_offTrs.m13;
        float m20 = m_offTrs.m20 * 0.00024414062F;
        float m21 = m_offTrs.m21 * 0.00024414062F;
        float m22 = m_offTrs.m22 * 0.00024414062F;
        float m23 = m_offTrs.m23;
        for (int i = 0; i < vertices.length; i += 4) {
            float x = vertices[i];
            float y = vertices[i + 1];
            float z = vertices[i + 2];
            vertices[i] = m00 * x + m01 * y + m02 * z + m03;
            vertices[i + 1] = m10 * x + m11 * y + m12 * z + m13;
            vertices[i + 2] = m20 * x + m21 * y + m22 * z + m23;
        }

    }
}
