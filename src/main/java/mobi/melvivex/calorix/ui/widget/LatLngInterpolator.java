/*
 * Interpolates a map position between two LatLng points for a fraction, where 0 gives the first
 * point and 1 the second. It offers three ways: linear in degrees, linear with longitude taking
 * the short way across the 180th meridian, and along the great circle.
 */
package mobi.melvivex.calorix.ui.widget;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngInterpolator {
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    /**
     * Straight blend of degrees: at 0.5 from (0,0) to (10,20) it yields (5,10). Between longitudes
     * 170 and -170 it travels the long way, through 0.
     */
    class Linear implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lng = (b.longitude - a.longitude) * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }

    class LinearFixed implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lngDelta = b.longitude - a.longitude;
            // Take the shortest path across the 180th meridian.
            if (Math.abs(lngDelta) > 180) {
                // From 170 to -170 the delta is -340, corrected to +20, so a fraction of 0.5 gives
                // 180 instead of 0.
                lngDelta -= Math.signum(lngDelta) * 360;
            }
            double lng = lngDelta * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }

    class Spherical implements LatLngInterpolator {
        /**
         * Returns the central angle in radians between two points, using the haversine form.
         */
        private double computeAngleBetween(double lat1Rad, double lng1Rad,
                                           double lat2Rad, double lng2Rad) {
            // cos(y) = sin(lat1)*sin(lat2)+cos(lat1)*cos(lat2)*cos(lng1-lng2)
            // haversin(y) = haversin(lat1-lat2) + cos(lat1)*cos(lat2)*haversin(lng1-lng2)
            // y = archaversin( haversin(lat1-lat2) + cos(lat1)*cos(lat2)*haversin(lng1-lng2) )
            return  2 * Math.asin(
                    Math.sqrt(
                    Math.pow(
                    Math.sin((lat1Rad - lat2Rad)/2), 2)
                    + Math.cos(lat1Rad) * Math.cos(lat2Rad) * Math.pow(
                    Math.sin((lng1Rad - lng2Rad)/2), 2)
                    ));
        }

        @Override
        public LatLng interpolate(float fraction, LatLng from, LatLng to) {
            double fromLat = Math.toRadians(from.latitude);
            double fromLng = Math.toRadians(from.longitude);
            double toLat = Math.toRadians(to.latitude);
            double toLng = Math.toRadians(to.longitude);
            double cosFromLat = Math.cos(fromLat);
            double cosToLat = Math.cos(toLat);

            // Computes Spherical interpolation coefficients.
            double angle = computeAngleBetween(fromLat, fromLng, toLat, toLng);
            double sinAngle = Math.sin(angle);
            // A sine near zero means the points coincide or are antipodal. The weights below
            // divide by it, so the start point is returned instead.
            if (sinAngle < 0.000001) return from;
            // Slerp weights: at fraction 0, a is 1 and b is 0, which reproduces from; at fraction
            // 1 the reverse holds.
            double a = Math.sin((1 - fraction) * angle) / sinAngle;
            double b = Math.sin(fraction * angle) / sinAngle;

            // Converts from polar to vector and interpolate.
            double x = a * cosFromLat * Math.cos(fromLng) + b * cosToLat * Math.cos(toLng);
            double y = a * cosFromLat * Math.sin(fromLng) + b * cosToLat * Math.sin(toLng);
            double z = a * Math.sin(fromLat) + b * Math.sin(toLat);

            // Converts interpolated vector back to polar.
            double lat = Math.atan2(z, Math.sqrt(x * x + y * y));
            double lng = Math.atan2(y, x);
            return new LatLng(Math.toDegrees(lat), Math.toDegrees(lng));
        }


    }
}
