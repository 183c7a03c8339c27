/*
 * Implements y0 by asking a z for a new mutable instance.
 */
package d.d.d;

final class z0 implements y0 {
    @Override
    public Object a(Object msg) {
        return ((z) msg).t(z.f_2.NEW_MUTABLE_INSTANCE);
    }
}
