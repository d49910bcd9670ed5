/*
 * Native part of HDSurfaceLoader.LayerLoader: decodes a JPEG file with libjpeg into tightly packed
 * pixels, 3 bytes a pixel (RGB) or 1 for grayscale, as LayerLoader.LoadTexture uploads them.
 */
#include <jni.h>
#include <setjmp.h>
#include <stdio.h>
#include <jpeglib.h>

struct error_manager {
	struct jpeg_error_mgr pub;
	jmp_buf escape;
};

/* Replaces libjpeg's default error exit, which would end the process. */
static void error_exit(j_common_ptr cinfo)
{
	longjmp(((struct error_manager *) cinfo->err)->escape, 1);
}

static void throwIOException(JNIEnv *env, const char *message)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
}

JNIEXPORT jbyteArray JNICALL Java_com_norrino_solarwalk_HDSurfaceLoader_00024LayerLoader_loadJPEGData(
		JNIEnv *env, jobject loader, jstring jpath)
{
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	FILE *file = fopen(path, "rb");
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (file == NULL) {
		throwIOException(env, "cannot open the JPEG file");
		return NULL;
	}

	struct jpeg_decompress_struct cinfo;
	struct error_manager jerr;
	/* volatile: it changes between setjmp and a longjmp back to it */
	jbyteArray volatile pixels = NULL;
	jbyte *volatile data = NULL;
	cinfo.err = jpeg_std_error(&jerr.pub);
	jerr.pub.error_exit = error_exit;
	if (setjmp(jerr.escape)) {
		jpeg_destroy_decompress(&cinfo);
		fclose(file);
		if (data != NULL)
			(*env)->ReleaseByteArrayElements(env, pixels, data, JNI_ABORT);
		throwIOException(env, "cannot decode the JPEG file");
		return NULL;
	}
	jpeg_create_decompress(&cinfo);
	jpeg_stdio_src(&cinfo, file);
	jpeg_read_header(&cinfo, TRUE);
	int grayscale = cinfo.num_components == 1;
	cinfo.out_color_space = grayscale ? JCS_GRAYSCALE : JCS_RGB;
	jpeg_start_decompress(&cinfo);

	int stride = cinfo.output_width * cinfo.output_components;
	pixels = (*env)->NewByteArray(env, stride * cinfo.output_height);
	data = (*env)->GetByteArrayElements(env, pixels, NULL);
	while (cinfo.output_scanline < cinfo.output_height) {
		JSAMPROW row = (JSAMPROW) (data + cinfo.output_scanline * stride);
		jpeg_read_scanlines(&cinfo, &row, 1);
	}
	(*env)->ReleaseByteArrayElements(env, pixels, data, 0);
	data = NULL;

	jclass layerLoader = (*env)->GetObjectClass(env, loader);
	(*env)->SetIntField(env, loader, (*env)->GetFieldID(env, layerLoader, "width", "I"), cinfo.output_width);
	(*env)->SetIntField(env, loader, (*env)->GetFieldID(env, layerLoader, "height", "I"), cinfo.output_height);
	(*env)->SetBooleanField(env, loader, (*env)->GetFieldID(env, layerLoader, "isGrayscale", "Z"), grayscale);
	(*env)->SetBooleanField(env, loader, (*env)->GetFieldID(env, layerLoader, "alpha", "Z"), JNI_FALSE);

	jpeg_finish_decompress(&cinfo);
	jpeg_destroy_decompress(&cinfo);
	fclose(file);
	return pixels;
}
