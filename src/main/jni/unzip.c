/*
 * libunzip: LoginActivity.unZipFileToDir, on minizip. Unpacks every entry of the zip under the
 * destination folder, making folders as needed, and after each entry calls the static
 * LoginActivity.doUpdateProgress(entries, done).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <minizip/unzip.h>

/* Makes every folder of path up to its last '/'. */
static void make_dirs(char *path)
{
	char *p;
	for (p = path + 1; *p; p++) {
		if (*p == '/') {
			*p = '\0';
			mkdir(path, 0755);
			*p = '/';
		}
	}
}

JNIEXPORT void JNICALL Java_com_login_LoginActivity_unZipFileToDir(JNIEnv *env, jobject thiz,
		jstring zipFilepath, jstring destDir)
{
	const char *zip_path = (*env)->GetStringUTFChars(env, zipFilepath, NULL);
	const char *dest = (*env)->GetStringUTFChars(env, destDir, NULL);
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID progress = (*env)->GetStaticMethodID(env, cls, "doUpdateProgress", "(II)V");
	unzFile zip = unzOpen(zip_path);
	unz_global_info global;
	char name[1024], path[2048], buffer[8192];
	int done = 0, ret, len;

	if (zip != NULL && unzGetGlobalInfo(zip, &global) == UNZ_OK) {
		for (ret = unzGoToFirstFile(zip); ret == UNZ_OK; ret = unzGoToNextFile(zip)) {
			unz_file_info info;
			if (unzGetCurrentFileInfo(zip, &info, name, sizeof(name), NULL, 0, NULL, 0) != UNZ_OK)
				break;
			snprintf(path, sizeof(path), "%s%s%s", dest,
					dest[strlen(dest) - 1] == '/' ? "" : "/", name);
			make_dirs(path);
			if (name[strlen(name) - 1] != '/' && unzOpenCurrentFile(zip) == UNZ_OK) {
				FILE *out = fopen(path, "wb");
				while ((len = unzReadCurrentFile(zip, buffer, sizeof(buffer))) > 0) {
					if (out != NULL)
						fwrite(buffer, 1, len, out);
				}
				if (out != NULL)
					fclose(out);
				unzCloseCurrentFile(zip);
			}
			done++;
			(*env)->CallStaticVoidMethod(env, cls, progress, (jint) global.number_entry, (jint) done);
		}
	}
	if (zip != NULL)
		unzClose(zip);
	(*env)->ReleaseStringUTFChars(env, zipFilepath, zip_path);
	(*env)->ReleaseStringUTFChars(env, destDir, dest);
}
