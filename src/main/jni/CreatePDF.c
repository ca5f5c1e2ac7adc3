/*
 * libCreatePDF: the native side of ui/components/PdfComponent.
 *
 * createImagetoPDF(sImageFile, sPDFFile) and createImagestoPDF(sPDFFile, sImageFileList) write a
 * PDF with one page per JPEG file, in the given order. Each page holds its image as the JPEG data
 * itself (an image XObject with /DCTDecode), drawn over the whole page. The page size comes from
 * the image's resolution (JFIF density) when the file has one, else 72 dpi (one pixel per point).
 * libjpeg reads the size, components and density from each file's header.
 *
 * Both return 0 when the PDF was written, or a negative code: -1 bad arguments, -2 an image file
 * cannot be read or is not a JPEG, -3 the PDF file cannot be written, -4 out of memory.
 * On failure no PDF file is left behind.
 */
#include <jni.h>

#include <jpeglib.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PDF_OK 0
#define PDF_BAD_ARGS (-1)
#define PDF_BAD_IMAGE (-2)
#define PDF_WRITE_ERROR (-3)
#define PDF_NO_MEMORY (-4)

typedef struct {
    unsigned char *data;
    long size;
    int width;
    int height;
    int components;
    int adobe;          /* an Adobe marker: CMYK data is stored inverted */
    double widthPt;
    double heightPt;
} PdfImage;

typedef struct {
    struct jpeg_error_mgr base;
    jmp_buf jump;
} JpegError;

static void jpegErrorExit(j_common_ptr cinfo)
{
    JpegError *err = (JpegError *) cinfo->err;
    longjmp(err->jump, 1);
}

static void jpegSilent(j_common_ptr cinfo, int level)
{
    (void) cinfo;
    (void) level;
}

static int readFile(const char *path, unsigned char **data, long *size)
{
    FILE *fp = fopen(path, "rb");
    long length;
    unsigned char *buffer;

    if (fp == NULL) {
        return PDF_BAD_IMAGE;
    }
    if (fseek(fp, 0, SEEK_END) != 0 || (length = ftell(fp)) <= 0 || fseek(fp, 0, SEEK_SET) != 0) {
        fclose(fp);
        return PDF_BAD_IMAGE;
    }
    buffer = (unsigned char *) malloc((size_t) length);
    if (buffer == NULL) {
        fclose(fp);
        return PDF_NO_MEMORY;
    }
    if (fread(buffer, 1, (size_t) length, fp) != (size_t) length) {
        free(buffer);
        fclose(fp);
        return PDF_BAD_IMAGE;
    }
    fclose(fp);
    *data = buffer;
    *size = length;
    return PDF_OK;
}

/* The page size in points: the image at its JFIF resolution, or at 72 dpi when it has none. */
static void resolution(const struct jpeg_decompress_struct *cinfo, double *widthPt,
        double *heightPt)
{
    double xDpi = 72.0;
    double yDpi = 72.0;

    if (cinfo->saw_JFIF_marker && cinfo->X_density > 0 && cinfo->Y_density > 0) {
        if (cinfo->density_unit == 1) {          /* dots per inch */
            xDpi = cinfo->X_density;
            yDpi = cinfo->Y_density;
        } else if (cinfo->density_unit == 2) {   /* dots per cm */
            xDpi = cinfo->X_density * 2.54;
            yDpi = cinfo->Y_density * 2.54;
        }
    }
    *widthPt = cinfo->image_width * 72.0 / xDpi;
    *heightPt = cinfo->image_height * 72.0 / yDpi;
}

/* Reads the JPEG file and its header: size, components and resolution. */
static int loadImage(const char *path, PdfImage *image)
{
    struct jpeg_decompress_struct cinfo;
    JpegError err;
    int result;

    memset(image, 0, sizeof(*image));
    result = readFile(path, &image->data, &image->size);
    if (result != PDF_OK) {
        return result;
    }

    cinfo.err = jpeg_std_error(&err.base);
    err.base.error_exit = jpegErrorExit;
    err.base.emit_message = jpegSilent;
    if (setjmp(err.jump)) {
        jpeg_destroy_decompress(&cinfo);
        free(image->data);
        image->data = NULL;
        return PDF_BAD_IMAGE;
    }
    jpeg_create_decompress(&cinfo);
    jpeg_mem_src(&cinfo, image->data, (unsigned long) image->size);
    jpeg_read_header(&cinfo, TRUE);

    image->width = (int) cinfo.image_width;
    image->height = (int) cinfo.image_height;
    image->components = cinfo.num_components;
    image->adobe = cinfo.saw_Adobe_marker;
    resolution(&cinfo, &image->widthPt, &image->heightPt);
    jpeg_destroy_decompress(&cinfo);

    if (image->width <= 0 || image->height <= 0
            || (image->components != 1 && image->components != 3 && image->components != 4)) {
        free(image->data);
        image->data = NULL;
        return PDF_BAD_IMAGE;
    }
    return PDF_OK;
}

/* Writes a non-negative number with 4 decimals, whatever the process's locale is. */
static void formatNumber(char *buffer, size_t size, double value)
{
    long long scaled = (long long) (value * 10000.0 + 0.5);
    snprintf(buffer, size, "%lld.%04lld", scaled / 10000, scaled % 10000);
}

static const char *colorSpace(const PdfImage *image)
{
    switch (image->components) {
    case 1:
        return "/DeviceGray";
    case 4:
        return "/DeviceCMYK";
    default:
        return "/DeviceRGB";
    }
}

/*
 * Objects: 1 catalog, 2 page tree, then per page i (from 0): 3 + 3i page, 4 + 3i contents,
 * 5 + 3i image.
 */
static int writePdf(const char *pdfPath, PdfImage *images, int count)
{
    int objects = 2 + 3 * count;
    long *offsets;
    FILE *fp;
    long xref;
    int i;
    int ok = 1;

    offsets = (long *) calloc((size_t) objects + 1, sizeof(long));
    if (offsets == NULL) {
        return PDF_NO_MEMORY;
    }
    fp = fopen(pdfPath, "wb");
    if (fp == NULL) {
        free(offsets);
        return PDF_WRITE_ERROR;
    }

    fputs("%PDF-1.4\n%\xE2\xE3\xCF\xD3\n", fp);

    offsets[1] = ftell(fp);
    fputs("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n", fp);

    offsets[2] = ftell(fp);
    fputs("2 0 obj\n<< /Type /Pages /Kids [", fp);
    for (i = 0; i < count; i++) {
        fprintf(fp, "%s%d 0 R", i == 0 ? "" : " ", 3 + 3 * i);
    }
    fprintf(fp, "] /Count %d >>\nendobj\n", count);

    for (i = 0; i < count && ok; i++) {
        PdfImage *image = &images[i];
        int pageObj = 3 + 3 * i;
        char contents[128];
        char width[32];
        char height[32];
        int length;

        formatNumber(width, sizeof(width), image->widthPt);
        formatNumber(height, sizeof(height), image->heightPt);
        length = snprintf(contents, sizeof(contents), "q %s 0 0 %s 0 0 cm /Im0 Do Q\n",
                width, height);

        offsets[pageObj] = ftell(fp);
        fprintf(fp, "%d 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %s %s]"
                " /Resources << /XObject << /Im0 %d 0 R >> /ProcSet [/PDF /ImageB /ImageC] >>"
                " /Contents %d 0 R >>\nendobj\n",
                pageObj, width, height, pageObj + 2, pageObj + 1);

        offsets[pageObj + 1] = ftell(fp);
        fprintf(fp, "%d 0 obj\n<< /Length %d >>\nstream\n%sendstream\nendobj\n",
                pageObj + 1, length, contents);

        offsets[pageObj + 2] = ftell(fp);
        fprintf(fp, "%d 0 obj\n<< /Type /XObject /Subtype /Image /Width %d /Height %d"
                " /ColorSpace %s /BitsPerComponent 8%s /Filter /DCTDecode /Length %ld >>\nstream\n",
                pageObj + 2, image->width, image->height, colorSpace(image),
                image->components == 4 && image->adobe ? " /Decode [1 0 1 0 1 0 1 0]" : "",
                image->size);
        if (fwrite(image->data, 1, (size_t) image->size, fp) != (size_t) image->size) {
            ok = 0;
        }
        fputs("\nendstream\nendobj\n", fp);
    }

    xref = ftell(fp);
    fprintf(fp, "xref\n0 %d\n0000000000 65535 f \n", objects + 1);
    for (i = 1; i <= objects; i++) {
        fprintf(fp, "%010ld 00000 n \n", offsets[i]);
    }
    fprintf(fp, "trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%ld\n%%%%EOF\n", objects + 1, xref);

    if (ferror(fp)) {
        ok = 0;
    }
    if (fclose(fp) != 0) {
        ok = 0;
    }
    free(offsets);
    if (!ok) {
        remove(pdfPath);
        return PDF_WRITE_ERROR;
    }
    return PDF_OK;
}

/* Loads every image first, so that a bad one leaves no PDF behind. */
static int createPdf(const char *pdfPath, const char **imagePaths, int count)
{
    PdfImage *images;
    int result = PDF_OK;
    int loaded = 0;
    int i;

    if (pdfPath == NULL || count <= 0) {
        return PDF_BAD_ARGS;
    }
    images = (PdfImage *) calloc((size_t) count, sizeof(PdfImage));
    if (images == NULL) {
        return PDF_NO_MEMORY;
    }
    for (i = 0; i < count && result == PDF_OK; i++) {
        result = imagePaths[i] == NULL ? PDF_BAD_ARGS : loadImage(imagePaths[i], &images[i]);
        if (result == PDF_OK) {
            loaded++;
        }
    }
    if (result == PDF_OK) {
        result = writePdf(pdfPath, images, count);
    }
    for (i = 0; i < loaded; i++) {
        free(images[i].data);
    }
    free(images);
    return result;
}

JNIEXPORT jint JNICALL
Java_eu_dradelio_mfp1_ui_components_PdfComponent_createImagetoPDF(JNIEnv *env, jclass clazz,
        jstring sImageFile, jstring sPDFFile)
{
    const char *imagePath;
    const char *pdfPath;
    int result;

    (void) clazz;
    if (sImageFile == NULL || sPDFFile == NULL) {
        return PDF_BAD_ARGS;
    }
    imagePath = (*env)->GetStringUTFChars(env, sImageFile, NULL);
    pdfPath = (*env)->GetStringUTFChars(env, sPDFFile, NULL);
    if (imagePath == NULL || pdfPath == NULL) {
        result = PDF_NO_MEMORY;
    } else {
        result = createPdf(pdfPath, &imagePath, 1);
    }
    if (imagePath != NULL) {
        (*env)->ReleaseStringUTFChars(env, sImageFile, imagePath);
    }
    if (pdfPath != NULL) {
        (*env)->ReleaseStringUTFChars(env, sPDFFile, pdfPath);
    }
    return result;
}

JNIEXPORT jint JNICALL
Java_eu_dradelio_mfp1_ui_components_PdfComponent_createImagestoPDF(JNIEnv *env, jclass clazz,
        jstring sPDFFile, jobjectArray sImageFileList)
{
    const char *pdfPath;
    const char **imagePaths;
    jstring *strings;
    jsize count;
    jsize i;
    int result = PDF_OK;

    (void) clazz;
    if (sPDFFile == NULL || sImageFileList == NULL) {
        return PDF_BAD_ARGS;
    }
    count = (*env)->GetArrayLength(env, sImageFileList);
    if (count <= 0) {
        return PDF_BAD_ARGS;
    }
    imagePaths = (const char **) calloc((size_t) count, sizeof(char *));
    strings = (jstring *) calloc((size_t) count, sizeof(jstring));
    if (imagePaths == NULL || strings == NULL) {
        free(imagePaths);
        free(strings);
        return PDF_NO_MEMORY;
    }
    for (i = 0; i < count && result == PDF_OK; i++) {
        strings[i] = (jstring) (*env)->GetObjectArrayElement(env, sImageFileList, i);
        if (strings[i] == NULL) {
            result = PDF_BAD_ARGS;
        } else if ((imagePaths[i] = (*env)->GetStringUTFChars(env, strings[i], NULL)) == NULL) {
            result = PDF_NO_MEMORY;
        }
    }
    pdfPath = (*env)->GetStringUTFChars(env, sPDFFile, NULL);
    if (pdfPath == NULL) {
        result = PDF_NO_MEMORY;
    }
    if (result == PDF_OK) {
        result = createPdf(pdfPath, imagePaths, (int) count);
    }
    if (pdfPath != NULL) {
        (*env)->ReleaseStringUTFChars(env, sPDFFile, pdfPath);
    }
    for (i = 0; i < count; i++) {
        if (imagePaths[i] != NULL) {
            (*env)->ReleaseStringUTFChars(env, strings[i], imagePaths[i]);
        }
        if (strings[i] != NULL) {
            (*env)->DeleteLocalRef(env, strings[i]);
        }
    }
    free(imagePaths);
    free(strings);
    return result;
}
