/*
 * Native part of TextureLoaderPlugin.TextureLoader: reads a PVR version 3 file (PVRTC 2 and 4 bpp,
 * RGB and RGBA, or ETC1), keeps the mip levels that fit the desired size and uploads them to a GL
 * texture with OpenGL ES 2.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <GLES2/gl2.h>
#include <GLES2/gl2ext.h>

#define PVR3_VERSION 0x03525650
#define MAX_LEVELS 32
#define ETC1_FORMAT 6

/* GL format for each PVR pixel format number this loader reads; 0 for the others */
static const GLenum glFormats[] = {
	GL_COMPRESSED_RGB_PVRTC_2BPPV1_IMG, GL_COMPRESSED_RGBA_PVRTC_2BPPV1_IMG,
	GL_COMPRESSED_RGB_PVRTC_4BPPV1_IMG, GL_COMPRESSED_RGBA_PVRTC_4BPPV1_IMG,
	0, 0, GL_ETC1_RGB8_OES
};

struct texture_loader {
	int width, height, format; /* of the top kept level */
	int levels;
	GLsizei sizes[MAX_LEVELS];
	unsigned char *data; /* the kept levels, largest first */
};

static int max(int a, int b)
{
	return a > b ? a : b;
}

static GLsizei levelSize(int format, int width, int height)
{
	if (format == ETC1_FORMAT)
		return ((width + 3) / 4) * ((height + 3) / 4) * 8;
	if (format < 2) /* PVRTC 2 bpp: 8x4 blocks, at least 2x2 of them */
		return max(width, 16) * max(height, 8) / 4;
	return max(width, 8) * max(height, 8) / 2; /* PVRTC 4 bpp: 4x4 blocks, at least 2x2 */
}

/* Returns NULL on success, otherwise what went wrong. */
static const char *readPVR(struct texture_loader *loader, FILE *file, int desiredSize)
{
	uint32_t header[13];
	if (fread(header, sizeof header[0], 13, file) != 13 || header[0] != PVR3_VERSION)
		return "not a PVR version 3 file";
	uint64_t format = header[2] | (uint64_t) header[3] << 32;
	int height = header[6], width = header[7], mipMapCount = header[11];
	if (format >= sizeof glFormats / sizeof glFormats[0] || glFormats[format] == 0)
		return "unsupported PVR pixel format";
	if (mipMapCount > MAX_LEVELS || fseek(file, header[12], SEEK_CUR) != 0)
		return "bad PVR header";

	int top = 0;
	long skipped = 0;
	while (top < mipMapCount - 1 && max(height >> top, 1) > desiredSize) {
		skipped += levelSize(format, max(width >> top, 1), max(height >> top, 1));
		top++;
	}
	long kept = 0;
	for (int level = top; level < mipMapCount; level++) {
		loader->sizes[level - top] = levelSize(format, max(width >> level, 1), max(height >> level, 1));
		kept += loader->sizes[level - top];
	}
	loader->data = malloc(kept);
	if (fseek(file, skipped, SEEK_CUR) != 0 || fread(loader->data, 1, kept, file) != kept)
		return "truncated PVR file";
	loader->width = max(width >> top, 1);
	loader->height = max(height >> top, 1);
	loader->format = format;
	loader->levels = mipMapCount - top;
	return NULL;
}

JNIEXPORT jlong JNICALL Java_com_norrino_solarwalk_TextureLoaderPlugin_00024TextureLoader_initNativeTextureLoader(
		JNIEnv *env, jobject textureLoader)
{
	return (jlong) (intptr_t) calloc(1, sizeof(struct texture_loader));
}

JNIEXPORT void JNICALL Java_com_norrino_solarwalk_TextureLoaderPlugin_00024TextureLoader_destroyNativeTextureLoader(
		JNIEnv *env, jobject textureLoader, jlong nativePtr)
{
	struct texture_loader *loader = (struct texture_loader *) (intptr_t) nativePtr;
	if (loader != NULL) {
		free(loader->data);
		free(loader);
	}
}

JNIEXPORT void JNICALL Java_com_norrino_solarwalk_TextureLoaderPlugin_00024TextureLoader_loadTextureData(
		JNIEnv *env, jobject textureLoader, jlong nativePtr, jstring jpath, jint desiredSize)
{
	struct texture_loader *loader = (struct texture_loader *) (intptr_t) nativePtr;
	free(loader->data);
	loader->data = NULL;
	loader->levels = loader->width = loader->height = 0;

	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	FILE *file = fopen(path, "rb");
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	const char *error = file == NULL ? "cannot open the PVR file" : readPVR(loader, file, desiredSize);
	if (file != NULL)
		fclose(file);

	jclass type = (*env)->GetObjectClass(env, textureLoader);
	(*env)->SetIntField(env, textureLoader, (*env)->GetFieldID(env, type, "width", "I"), loader->width);
	(*env)->SetIntField(env, textureLoader, (*env)->GetFieldID(env, type, "height", "I"), loader->height);
	if (error != NULL) {
		free(loader->data);
		loader->data = NULL;
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), error);
		return;
	}
	(*env)->SetIntField(env, textureLoader, (*env)->GetFieldID(env, type, "format", "I"), loader->format);
}

JNIEXPORT void JNICALL Java_com_norrino_solarwalk_TextureLoaderPlugin_00024TextureLoader_loadTexture(
		JNIEnv *env, jobject textureLoader, jlong nativePtr, jint texId, jboolean mipMaps)
{
	struct texture_loader *loader = (struct texture_loader *) (intptr_t) nativePtr;
	int levels = mipMaps ? loader->levels : (loader->levels > 0 ? 1 : 0);

	glBindTexture(GL_TEXTURE_2D, texId);
	glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, levels > 1 ? GL_LINEAR_MIPMAP_LINEAR : GL_LINEAR);
	glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
	unsigned char *data = loader->data;
	for (int level = 0; level < levels; level++) {
		glCompressedTexImage2D(GL_TEXTURE_2D, level, glFormats[loader->format], max(loader->width >> level, 1),
				max(loader->height >> level, 1), 0, loader->sizes[level], data);
		data += loader->sizes[level];
	}
}
