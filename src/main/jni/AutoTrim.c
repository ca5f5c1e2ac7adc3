/*
 * libAutoTrim: the native side of ui/components/AutoCrop.
 *
 * AutoTrimRect(file, boundsNet, pw, ph, tw, th, width) finds the photo on a scanned page: the
 * content against the plain, near-white scanner background. ScanPhotoFragment.autoCropImage
 * calls it as AutoTrimRect(dataFile, bounds[9], 220, 3, imageWidth, imageHeight, 5), where
 *   file   raw pixel rows as autoCropImage writes them: th rows of tw pixels, ph bytes a pixel;
 *   pw     the background level: a pixel whose every byte is pw or more is background;
 *   ph     bytes a pixel;
 *   tw, th the image's width and height in pixels;
 *   width  the shortest run of content pixels in a row that counts; shorter runs (dust, specks,
 *          scanner noise) are background.
 * It writes into boundsNet, as autoCropImage reads it:
 *   [0..3] left, top, right, bottom of the rectangle around the photo in the image
 *          (right and bottom exclusive, as android.graphics.Rect);
 *   [4]    the photo's tilt in degrees (clockwise on screen); the caller turns the cut-out by
 *          minus this angle with Matrix.setRotate and Bitmap.createBitmap(..., matrix, true);
 *   [5..8] left, top, right, bottom of the photo inside that turned cut-out.
 * The tilt is that of the smallest rectangle around the content (rotating calipers over its
 * convex hull); a photo lying straight gives 0 and [5..8] = the whole cut-out.
 *
 * Returns 0 when a photo was found; otherwise boundsNet gets the whole image with no tilt and the
 * result is -1 bad arguments, -2 the data file cannot be read, -3 no content was found,
 * -4 out of memory.
 */
#include <jni.h>

#include <math.h>
#include <stdio.h>
#include <stdlib.h>

#define TRIM_OK 0
#define TRIM_BAD_ARGS (-1)
#define TRIM_READ_ERROR (-2)
#define TRIM_NOTHING_FOUND (-3)
#define TRIM_NO_MEMORY (-4)

#define BOUNDS_COUNT 9

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

typedef struct {
    long long x;
    long long y;
} Point;

static int comparePoints(const void *a, const void *b)
{
    const Point *p = (const Point *) a;
    const Point *q = (const Point *) b;

    if (p->x != q->x) {
        return p->x < q->x ? -1 : 1;
    }
    if (p->y != q->y) {
        return p->y < q->y ? -1 : 1;
    }
    return 0;
}

static long long cross(Point o, Point a, Point b)
{
    return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
}

/* Andrew's monotone chain; sorts points in place, writes the hull to hull, returns its size. */
static int convexHull(Point *points, int count, Point *hull)
{
    int size = 0;
    int lower;
    int i;

    qsort(points, (size_t) count, sizeof(Point), comparePoints);
    for (i = 0; i < count; i++) {
        while (size >= 2 && cross(hull[size - 2], hull[size - 1], points[i]) <= 0) {
            size--;
        }
        hull[size++] = points[i];
    }
    lower = size + 1;
    for (i = count - 2; i >= 0; i--) {
        while (size >= lower && cross(hull[size - 2], hull[size - 1], points[i]) <= 0) {
            size--;
        }
        hull[size++] = points[i];
    }
    return size > 1 ? size - 1 : size;
}

/* The angle in (-pi/4, pi/4] of the hull edge that the smallest enclosing rectangle lies on. */
static double tiltOfSmallestRectangle(const Point *hull, int size)
{
    double bestArea = -1.0;
    double bestAngle = 0.0;
    int i;
    int k;

    for (i = 0; i < size; i++) {
        Point a = hull[i];
        Point b = hull[(i + 1) % size];
        double angle = atan2((double) (b.y - a.y), (double) (b.x - a.x));
        double c;
        double s;
        double minU = 0, maxU = 0, minV = 0, maxV = 0;
        double area;

        if (a.x == b.x && a.y == b.y) {
            continue;
        }
        /* Fold into (-45, 45] degrees: a rectangle looks the same every quarter turn. */
        while (angle > M_PI / 4) {
            angle -= M_PI / 2;
        }
        while (angle <= -M_PI / 4) {
            angle += M_PI / 2;
        }
        c = cos(angle);
        s = sin(angle);
        for (k = 0; k < size; k++) {
            double u = hull[k].x * c + hull[k].y * s;
            double v = -hull[k].x * s + hull[k].y * c;
            if (k == 0 || u < minU) minU = u;
            if (k == 0 || u > maxU) maxU = u;
            if (k == 0 || v < minV) minV = v;
            if (k == 0 || v > maxV) maxV = v;
        }
        area = (maxU - minU) * (maxV - minV);
        if (bestArea < 0 || area < bestArea * (1.0 - 1e-9)
                || (area <= bestArea * (1.0 + 1e-9) && fabs(angle) < fabs(bestAngle))) {
            bestArea = area;
            bestAngle = angle;
        }
    }
    return bestAngle;
}

static void wholeImage(float *bounds, int tw, int th)
{
    bounds[0] = 0;
    bounds[1] = 0;
    bounds[2] = (float) tw;
    bounds[3] = (float) th;
    bounds[4] = 0;
    bounds[5] = 0;
    bounds[6] = 0;
    bounds[7] = (float) tw;
    bounds[8] = (float) th;
}

/* Whether the pixel is darker than the background level in any of its bytes. */
static int isContent(const unsigned char *pixel, int bytes, int level)
{
    int i;

    for (i = 0; i < bytes; i++) {
        if (pixel[i] < level) {
            return 1;
        }
    }
    return 0;
}

/*
 * Reads the rows and keeps, for each, the first and last pixel of its content runs that are at
 * least minRun long (rowLeft = -1 when the row has none).
 */
static int scanRows(const char *path, int level, int bytes, int tw, int th, int minRun,
        int *rowLeft, int *rowRight)
{
    FILE *fp = fopen(path, "rb");
    unsigned char *row;
    int x;
    int y;

    if (fp == NULL) {
        return TRIM_READ_ERROR;
    }
    row = (unsigned char *) malloc((size_t) tw * (size_t) bytes);
    if (row == NULL) {
        fclose(fp);
        return TRIM_NO_MEMORY;
    }
    for (y = 0; y < th; y++) {
        int runStart = -1;

        if (fread(row, (size_t) bytes, (size_t) tw, fp) != (size_t) tw) {
            free(row);
            fclose(fp);
            return TRIM_READ_ERROR;
        }
        rowLeft[y] = -1;
        rowRight[y] = -1;
        for (x = 0; x <= tw; x++) {
            if (x < tw && isContent(row + (size_t) x * bytes, bytes, level)) {
                if (runStart < 0) {
                    runStart = x;
                }
            } else if (runStart >= 0) {
                if (x - runStart >= minRun) {
                    if (rowLeft[y] < 0) {
                        rowLeft[y] = runStart;
                    }
                    rowRight[y] = x;
                }
                runStart = -1;
            }
        }
    }
    free(row);
    fclose(fp);
    return TRIM_OK;
}

static int autoTrim(const char *path, float *bounds, int level, int bytes, int tw, int th,
        int minRun)
{
    int *rowLeft;
    int *rowRight;
    Point *points;
    Point *hull;
    int count = 0;
    int hullSize;
    int left, top, right, bottom;
    int result;
    int y;
    int i;

    rowLeft = (int *) malloc(sizeof(int) * (size_t) th);
    rowRight = (int *) malloc(sizeof(int) * (size_t) th);
    points = (Point *) malloc(sizeof(Point) * 4 * (size_t) th);
    hull = (Point *) malloc(sizeof(Point) * (4 * (size_t) th + 1));
    if (rowLeft == NULL || rowRight == NULL || points == NULL || hull == NULL) {
        result = TRIM_NO_MEMORY;
        goto done;
    }
    result = scanRows(path, level, bytes, tw, th, minRun, rowLeft, rowRight);
    if (result != TRIM_OK) {
        goto done;
    }

    /* The corners of each row's content span, in pixel-edge coordinates. */
    left = tw;
    top = th;
    right = 0;
    bottom = 0;
    for (y = 0; y < th; y++) {
        if (rowLeft[y] < 0) {
            continue;
        }
        points[count].x = rowLeft[y];
        points[count++].y = y;
        points[count].x = rowLeft[y];
        points[count++].y = y + 1;
        points[count].x = rowRight[y];
        points[count++].y = y;
        points[count].x = rowRight[y];
        points[count++].y = y + 1;
        if (rowLeft[y] < left) left = rowLeft[y];
        if (rowRight[y] > right) right = rowRight[y];
        if (y < top) top = y;
        if (y + 1 > bottom) bottom = y + 1;
    }
    if (count == 0) {
        result = TRIM_NOTHING_FOUND;
        goto done;
    }
    bounds[0] = (float) left;
    bounds[1] = (float) top;
    bounds[2] = (float) right;
    bounds[3] = (float) bottom;

    hullSize = convexHull(points, count, hull);
    {
        double tilt = tiltOfSmallestRectangle(hull, hullSize);
        float degrees = (float) (tilt * 180.0 / M_PI);
        /* The caller's turn: Matrix.setRotate(-degrees) over the cut-out (right - left) x
         * (bottom - top), placed by createBitmap at the turned bounds' top-left corner. */
        float turn = -degrees * (float) (M_PI / 180.0);
        float c = cosf(turn);
        float s = sinf(turn);
        float cw = (float) (right - left);
        float ch = (float) (bottom - top);
        float cornerX[4] = { 0, cw, cw, 0 };
        float cornerY[4] = { 0, 0, ch, ch };
        float minX = 0, minY = 0, maxX = 0, maxY = 0;
        double cropLeft = 0, cropTop = 0, cropRight = 0, cropBottom = 0;
        int turnedWidth;
        int turnedHeight;

        for (i = 0; i < 4; i++) {
            float x = cornerX[i] * c - cornerY[i] * s;
            float yy = cornerX[i] * s + cornerY[i] * c;
            if (i == 0 || x < minX) minX = x;
            if (i == 0 || x > maxX) maxX = x;
            if (i == 0 || yy < minY) minY = yy;
            if (i == 0 || yy > maxY) maxY = yy;
        }
        turnedWidth = (int) floorf(maxX - minX + 0.5f);
        turnedHeight = (int) floorf(maxY - minY + 0.5f);

        for (i = 0; i < hullSize; i++) {
            double px = (double) (hull[i].x - left);
            double py = (double) (hull[i].y - top);
            double x = px * c - py * s - minX;
            double yy = px * s + py * c - minY;
            if (i == 0 || x < cropLeft) cropLeft = x;
            if (i == 0 || x > cropRight) cropRight = x;
            if (i == 0 || yy < cropTop) cropTop = yy;
            if (i == 0 || yy > cropBottom) cropBottom = yy;
        }
        /* Inside the turned photo: round its edges inwards, then keep within the cut-out. */
        cropLeft = ceil(cropLeft - 1e-3);
        cropTop = ceil(cropTop - 1e-3);
        cropRight = floor(cropRight + 1e-3);
        cropBottom = floor(cropBottom + 1e-3);
        if (cropLeft <= 0) cropLeft = 0;
        if (cropTop <= 0) cropTop = 0;
        if (cropRight > turnedWidth) cropRight = turnedWidth;
        if (cropBottom > turnedHeight) cropBottom = turnedHeight;

        bounds[4] = degrees == 0.0f ? 0.0f : degrees;
        bounds[5] = (float) cropLeft;
        bounds[6] = (float) cropTop;
        bounds[7] = (float) cropRight;
        bounds[8] = (float) cropBottom;
    }

done:
    free(rowLeft);
    free(rowRight);
    free(points);
    free(hull);
    return result;
}

JNIEXPORT jint JNICALL
Java_eu_dradelio_mfp1_ui_components_AutoCrop_AutoTrimRect(JNIEnv *env, jclass clazz,
        jstring file, jfloatArray boundsNet, jint pw, jint ph, jint tw, jint th, jint width)
{
    float bounds[BOUNDS_COUNT];
    const char *path;
    int result;

    (void) clazz;
    if (boundsNet == NULL || (*env)->GetArrayLength(env, boundsNet) < BOUNDS_COUNT) {
        return TRIM_BAD_ARGS;
    }
    if (file == NULL || tw <= 0 || th <= 0 || ph <= 0 || width <= 0) {
        wholeImage(bounds, tw > 0 ? tw : 0, th > 0 ? th : 0);
        (*env)->SetFloatArrayRegion(env, boundsNet, 0, BOUNDS_COUNT, bounds);
        return TRIM_BAD_ARGS;
    }
    path = (*env)->GetStringUTFChars(env, file, NULL);
    if (path == NULL) {
        result = TRIM_NO_MEMORY;
    } else {
        result = autoTrim(path, bounds, pw, ph, tw, th, width);
        (*env)->ReleaseStringUTFChars(env, file, path);
    }
    if (result != TRIM_OK) {
        wholeImage(bounds, tw, th);
    }
    (*env)->SetFloatArrayRegion(env, boundsNet, 0, BOUNDS_COUNT, bounds);
    return result;
}
