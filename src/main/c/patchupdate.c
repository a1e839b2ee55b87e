/*
 * JNI library "patchupdate" for ht.boyaa.patchupdate.PatchUpdate: bspatch applies a BSDIFF40
 * patch (the format bsdiff writes) to an old file and writes the new file.
 *
 * Patch layout: "BSDIFF40", then three 8-byte numbers (control block length, diff block length,
 * new file size), then the bzip2-compressed control, diff and extra blocks. The control block is
 * a list of triples (x, y, z): add x diff bytes to x old bytes, copy y extra bytes, then move the
 * old position by z.
 */
#include <bzlib.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* 8-byte little-endian sign-magnitude number */
static long long offtin(const unsigned char *buf)
{
	long long y = buf[7] & 0x7F;
	int i;
	for (i = 6; i >= 0; i--)
		y = y * 256 + buf[i];
	return (buf[7] & 0x80) ? -y : y;
}

/* Opens the bzip2 stream that starts at offset in the patch file. */
static BZFILE *open_block(const char *patch, long offset, FILE **fp)
{
	int bzerr;
	*fp = fopen(patch, "rb");
	if (*fp == NULL || fseek(*fp, offset, SEEK_SET) != 0)
		return NULL;
	return BZ2_bzReadOpen(&bzerr, *fp, 0, 0, NULL, 0);
}

static int read_block(BZFILE *bz, unsigned char *buf, long long len)
{
	int bzerr = BZ_OK;
	if (len == 0)
		return 0;
	if (bz == NULL || BZ2_bzRead(&bzerr, bz, buf, (int)len) != len)
		return -1;
	return (bzerr == BZ_OK || bzerr == BZ_STREAM_END) ? 0 : -1;
}

static unsigned char *read_file(const char *name, long long *size)
{
	unsigned char *buf;
	FILE *f = fopen(name, "rb");
	if (f == NULL)
		return NULL;
	fseek(f, 0, SEEK_END);
	*size = ftell(f);
	fseek(f, 0, SEEK_SET);
	buf = malloc(*size + 1);
	if (buf != NULL && fread(buf, 1, *size, f) != (size_t)*size) {
		free(buf);
		buf = NULL;
	}
	fclose(f);
	return buf;
}

static int bspatch(const char *oldname, const char *newname, const char *patchname)
{
	unsigned char header[32], buf[8], *old = NULL, *new = NULL;
	long long oldsize, newsize, ctrllen, datalen, oldpos = 0, newpos = 0, ctrl[3], i;
	FILE *f, *cf = NULL, *df = NULL, *ef = NULL;
	BZFILE *cbz, *dbz, *ebz;
	int bzerr, ret = 1;

	f = fopen(patchname, "rb");
	if (f == NULL)
		return 1;
	if (fread(header, 1, 32, f) != 32 || memcmp(header, "BSDIFF40", 8) != 0) {
		fclose(f);
		return 2;
	}
	fclose(f);
	ctrllen = offtin(header + 8);
	datalen = offtin(header + 16);
	newsize = offtin(header + 24);
	if (ctrllen < 0 || datalen < 0 || newsize < 0)
		return 2;

	cbz = open_block(patchname, 32, &cf);
	dbz = open_block(patchname, 32 + ctrllen, &df);
	ebz = open_block(patchname, 32 + ctrllen + datalen, &ef);
	old = read_file(oldname, &oldsize);
	new = malloc(newsize + 1);
	if (cbz == NULL || dbz == NULL || ebz == NULL || old == NULL || new == NULL)
		goto done;

	while (newpos < newsize) {
		for (i = 0; i < 3; i++) {
			if (read_block(cbz, buf, 8) != 0)
				goto done;
			ctrl[i] = offtin(buf);
		}
		if (ctrl[0] < 0 || ctrl[1] < 0 || newpos + ctrl[0] + ctrl[1] > newsize)
			goto done;
		if (read_block(dbz, new + newpos, ctrl[0]) != 0)
			goto done;
		for (i = 0; i < ctrl[0]; i++)
			if (oldpos + i >= 0 && oldpos + i < oldsize)
				new[newpos + i] += old[oldpos + i];
		newpos += ctrl[0];
		oldpos += ctrl[0];
		if (read_block(ebz, new + newpos, ctrl[1]) != 0)
			goto done;
		newpos += ctrl[1];
		oldpos += ctrl[2];
	}

	f = fopen(newname, "wb");
	if (f != NULL) {
		ret = fwrite(new, 1, newsize, f) == (size_t)newsize ? 0 : 3;
		if (fclose(f) != 0)
			ret = 3;
	}
done:
	if (cbz) BZ2_bzReadClose(&bzerr, cbz);
	if (dbz) BZ2_bzReadClose(&bzerr, dbz);
	if (ebz) BZ2_bzReadClose(&bzerr, ebz);
	if (cf) fclose(cf);
	if (df) fclose(df);
	if (ef) fclose(ef);
	free(old);
	free(new);
	return ret;
}

JNIEXPORT jint JNICALL Java_ht_boyaa_patchupdate_PatchUpdate_bspatch(JNIEnv *env, jclass cls,
		jstring oldFile, jstring newFile, jstring patchFile)
{
	const char *oldname = (*env)->GetStringUTFChars(env, oldFile, NULL);
	const char *newname = (*env)->GetStringUTFChars(env, newFile, NULL);
	const char *patchname = (*env)->GetStringUTFChars(env, patchFile, NULL);
	int ret = bspatch(oldname, newname, patchname);
	(*env)->ReleaseStringUTFChars(env, oldFile, oldname);
	(*env)->ReleaseStringUTFChars(env, newFile, newname);
	(*env)->ReleaseStringUTFChars(env, patchFile, patchname);
	return ret;
}
