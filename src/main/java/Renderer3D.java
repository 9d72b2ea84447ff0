import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

/**
 * The shared layout, view matrix, renderer and textures Model3D draws with. Model3D is never
 * constructed, so nothing reads them at run time.
 */
public final class Renderer3D {
    /**
     * One of each is created when the class loads; the texture array holds a single Texture.
     */
    public static FigureLayout layout = new FigureLayout();
    public static AffineTrans matrix = new AffineTrans();
    public static Graphics3D renderer = new Graphics3D();
    public static Texture[] textures = new Texture[] { new Texture() };
}
