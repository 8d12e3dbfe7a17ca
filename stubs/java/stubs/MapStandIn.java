/*
 * STAND-IN for Google Play services' map renderer, which is not on these machines.
 * A GoogleMap over a delegate that draws nothing and records what the app does with it: the
 * markers, polylines and tile overlays (with their later changes), the camera, the padding, the
 * style and the listeners. The camera factories are set up as the Play services app would.
 * hand(activity) gives the map to the screen's onMapReady as the Play services app would.
 * Tied to play-services-maps 20.1.0, whose internal delegate methods carry shrunk names.
 */
package stubs;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzk;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the app's GoogleMap delegate calls through dynamic proxies and records them instead of
 * drawing. Markers, polylines and tile overlays become Items, and the TABLES rows route later
 * getter and setter calls on them.
 */
public class MapStandIn implements InvocationHandler {
    /** A drawn object: its kind and properties; removed once the app removes it or clears the map. */
    public static class Item {
        public final String kind;
        public final Map<String, Object> props = new HashMap<>();
        public boolean removed = false;

        Item(String kind) {
            this.kind = kind;
        }

        public Object get(String name) {
            return props.get(name);
        }
    }

    // delegate method -> property, as "getter:setter:property" (play-services-maps 20.1.0)
    private static final Map<String, String[]> TABLES = new HashMap<>();

    static {
        TABLES.put("marker", new String[]{"zzj:zzw:position", "zze:zzx:rotation", "zzm:zzA:title", "zzl:zzy:snippet",
                "zzI:zzB:visible", ":zzt:icon", "zzd:zzp:alpha", "zzG:zzs:flat", "-:zzo:remove"});
        TABLES.put("polyline", new String[]{"zzn:zzw:points", "zzG:zzA:visible", "zzf:zzr:color", "zzd:zzB:width",
                "zzF:zzt:geodesic", "zzg:zzu:jointType", "zzj:zzs:endCap", "-:zzp:remove"});
        TABLES.put("tileOverlay", new String[]{"zzp:zzl:visible", "zzo:zzj:fadeIn", "-:zzi:remove"});
    }

    public final List<Item> items = new ArrayList<>();
    public final Map<String, Object> listeners = new HashMap<>();
    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    public int[] padding = new int[4];
    public Object style;
    public final GoogleMap map;

    public MapStandIn() {
        map = new GoogleMap((IGoogleMapDelegate) proxy(IGoogleMapDelegate.class, this));
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) proxy(ICameraUpdateFactoryDelegate.class,
                (p, m, a) -> ObjectWrapper.wrap(new Object[]{m.getName(), a})));
        BitmapDescriptorFactory.zza((zzk) proxy(zzk.class, (p, m, a) -> ObjectWrapper.wrap(m.getName())));
    }

    /** Gives this map to the screen as the Play services app does once the map is ready. */
    public MapStandIn hand(OnMapReadyCallback screen) {
        screen.onMapReady(map);
        return this;
    }

    public List<Item> live(String kind) {
        List<Item> list = new ArrayList<>();
        for (Item item : items) if (item.kind.equals(kind) && !item.removed) list.add(item);
        return list;
    }

    /** Calls the listener the app set with the delegate's setter (e.g. "setOnMapClickListener"). */
    public void fire(String setter, Object... args) throws Exception {
        Object listener = listeners.get(setter);
        for (Class<?> c = listener.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> type : c.getInterfaces()) {
                for (Method m : type.getMethods()) {
                    if (m.getParameterCount() == args.length && m.getName().startsWith("zz")) {
                        m.invoke(listener, args);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        switch (name) {
            case "addMarker":
                MarkerOptions mo = (MarkerOptions) args[0];
                return add("marker", mo.getPosition(), "title", mo.getTitle(), "snippet", mo.getSnippet(),
                        "visible", mo.isVisible(), "rotation", mo.getRotation(), "icon", mo.getIcon(), "flat", mo.isFlat());
            case "addPolyline":
                PolylineOptions po = (PolylineOptions) args[0];
                return add("polyline", null, "points", new ArrayList<>(po.getPoints()), "visible", po.isVisible(),
                        "color", po.getColor(), "width", po.getWidth());
            case "addTileOverlay":
                TileOverlayOptions to = (TileOverlayOptions) args[0];
                return add("tileOverlay", null, "provider", to.getTileProvider(), "visible", to.isVisible(),
                        "zIndex", to.getZIndex());
            case "clear":
                for (Item item : items) item.removed = true;
                return null;
            case "getCameraPosition":
                return camera;
            case "moveCamera":
            case "animateCamera":
            case "animateCameraWithCallback":
            case "animateCameraWithDurationAndCallback":
                // Camera updates take effect at once, and any onFinish callback and the idle
                // listener run synchronously inside this call, whereas the real map animates and
                // reports completion later.
                camera = apply((IObjectWrapper) args[0]);
                Object callback = args[args.length - 1];
                if (args.length > 1 && callback instanceof com.google.android.gms.maps.internal.zzd) {
                    ((com.google.android.gms.maps.internal.zzd) callback).zzc(); // onFinish
                }
                if (listeners.containsKey("setOnCameraIdleListener")) fire("setOnCameraIdleListener");
                return null;
            case "setPadding":
                padding = new int[]{(int) args[0], (int) args[1], (int) args[2], (int) args[3]};
                return null;
            case "setMapStyle":
                style = args[0];
                // Any style is accepted here, while the real setMapStyle returns false when the
                // style cannot be parsed.
                return true;
            default:
                if (name.startsWith("setOn") && args != null && args.length == 1) {
                    listeners.put(name, args[0]);
                    return null;
                }
                // Other delegate calls do nothing and return zero, false, an empty string, an
                // inert interface proxy or null, rather than performing the real map operation.
                return empty(method.getReturnType());
        }
    }

    private Object add(String kind, LatLng position, Object... props) {
        Item item = new Item(kind);
        if (position != null) item.props.put("position", position);
        for (int i = 0; i < props.length; i += 2) item.props.put((String) props[i], props[i + 1]);
        items.add(item);
        Class<?> type = kind.equals("marker") ? com.google.android.gms.internal.maps.zzaj.class
                : kind.equals("polyline") ? com.google.android.gms.internal.maps.zzar.class
                : com.google.android.gms.internal.maps.zzaw.class;
        return proxy(type, (p, m, a) -> {
            for (String row : TABLES.get(kind)) {
                String[] f = row.split(":");
                if (m.getName().equals(f[1])) {
                    if (f[2].equals("remove")) item.removed = true;
                    else item.props.put(f[2], a[0]);
                    return null;
                }
                if (m.getName().equals(f[0])) return item.props.get(f[2]);
            }
            if (m.getName().equals("zzE")) return p == a[0]; // equalsRemote
            return empty(m.getReturnType());
        });
    }

    private CameraPosition apply(IObjectWrapper update) {
        Object[] u = ObjectWrapper.unwrap(update);
        Object[] a = (Object[]) u[1];
        switch ((String) u[0]) {
            case "newCameraPosition": return (CameraPosition) a[0];
            case "newLatLngZoom": return new CameraPosition((LatLng) a[0], (float) a[1], camera.tilt, camera.bearing);
            // Bounds updates only recenter on the bounds' center and keep the current zoom, unlike
            // the real map, which picks a zoom that fits the bounds. Other updates such as zoomIn
            // or scrollBy leave the camera unchanged here.
            case "newLatLngBounds":
            case "newLatLngBoundsWithSize":
                return new CameraPosition(((LatLngBounds) a[0]).getCenter(), camera.zoom, camera.tilt, camera.bearing);
            default: return camera;
        }
    }

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    private static Object empty(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        if (type == long.class) return 0L;
        if (type == double.class) return 0d;
        if (type == String.class) return "";
        if (type.isInterface() && type != List.class && type != Map.class) return proxy(type, (p, m, a) -> empty(m.getReturnType()));
        return null;
    }
}
