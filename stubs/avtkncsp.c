/*
 * Stand-in for the AvToken/AvPass device and its vendor library (avtkncsp).
 * Not the real native side: it implements the native methods of TokenLibrary,
 * Token and TokenContainersEnumeration over a folder of emulated tokens named
 * by the environment variable AVTKNCSP_TOKENS:
 *
 *   $AVTKNCSP_TOKENS/<type>/<serial>/pin                the token's PIN
 *   $AVTKNCSP_TOKENS/<type>/<serial>/containers/<name>  a container; the file holds its password
 *
 * The stand-in token holds no licence: licensed operations are always refused
 * with InvalidTokenLicenseException once the token is found.
 */
#include <jni.h>
#include <dirent.h>
#include <iconv.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define PKG "by/peltelin/crypto/avtkncsp/"

typedef struct {
	char **names;
	int count;
	int pos;
} names_t;

static void throw_new(JNIEnv *env, const char *name, const char *message) {
	char class_name[128];
	snprintf(class_name, sizeof(class_name), PKG "%s", name);
	jclass cls = (*env)->FindClass(env, class_name);
	if (cls != NULL) {
		(*env)->ThrowNew(env, cls, message);
	}
}

static int is_dir(const char *path) {
	struct stat st;
	return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

static int by_name(const void *a, const void *b) {
	return strcmp(*(char * const *) a, *(char * const *) b);
}

/* sorted names of the entries of a folder; none when it can't be read */
static void list_dir(const char *path, names_t *list) {
	DIR *dir = opendir(path);
	struct dirent *entry;
	int capacity = 0;
	list->names = NULL;
	list->count = 0;
	list->pos = 0;
	if (dir == NULL) {
		return;
	}
	while ((entry = readdir(dir)) != NULL) {
		if (strcmp(entry->d_name, ".") == 0 || strcmp(entry->d_name, "..") == 0) {
			continue;
		}
		if (list->count == capacity) {
			capacity = capacity * 2 + 8;
			list->names = realloc(list->names, capacity * sizeof(char *));
		}
		list->names[list->count++] = strdup(entry->d_name);
	}
	closedir(dir);
	qsort(list->names, list->count, sizeof(char *), by_name);
}

static void free_list(names_t *list) {
	for (int i = 0; i < list->count; i++) {
		free(list->names[i]);
	}
	free(list->names);
}

/* a Java byte[] as a NUL-terminated string; null gives "" */
static char *to_string(JNIEnv *env, jbyteArray array) {
	jsize len = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
	char *s = malloc(len + 1);
	if (len > 0) {
		(*env)->GetByteArrayRegion(env, array, 0, len, (jbyte *) s);
	}
	s[len] = '\0';
	return s;
}

/* path of a file in the token's folder ("" for the folder), or NULL with TokenNotFoundException thrown */
static char *token_path(JNIEnv *env, jint type, jbyteArray serial, const char *relative) {
	const char *root = getenv("AVTKNCSP_TOKENS");
	char *path = NULL;
	if (root != NULL) {
		char *name = to_string(env, serial);
		path = malloc(strlen(root) + strlen(name) + strlen(relative) + 32);
		sprintf(path, "%s/%d/%s", root, (int) type, name);
		free(name);
	}
	if (path == NULL || !is_dir(path)) {
		free(path);
		throw_new(env, "TokenNotFoundException", "Token not found");
		return NULL;
	}
	int len = strlen(path);
	sprintf(path + len, "/%s", relative);
	return path;
}

static char *container_path(JNIEnv *env, jint type, jbyteArray serial, jbyteArray container) {
	char *name = to_string(env, container);
	char *relative = malloc(strlen(name) + sizeof("containers/"));
	sprintf(relative, "containers/%s", name);
	char *path = token_path(env, type, serial, relative);
	free(relative);
	free(name);
	return path;
}

static int is_file(const char *path) {
	struct stat st;
	return stat(path, &st) == 0 && S_ISREG(st.st_mode);
}

/* whether the file holds the value, one trailing newline ignored; false when there is no path */
static jboolean file_holds(JNIEnv *env, char *path, jbyteArray value) {
	FILE *f = path != NULL && is_file(path) ? fopen(path, "rb") : NULL;
	free(path);
	if (f == NULL) {
		return JNI_FALSE;
	}
	char *expected = to_string(env, value);
	size_t expected_len = value == NULL ? 0 : (size_t) (*env)->GetArrayLength(env, value);
	char buffer[4096];
	size_t len = fread(buffer, 1, sizeof(buffer), f);
	fclose(f);
	if (len > 0 && buffer[len - 1] == '\n') {
		len--;
	}
	jboolean same = len == expected_len && memcmp(buffer, expected, len) == 0;
	free(expected);
	return same;
}

/* a licensed operation: the stand-in token holds no licence */
static void refuse_licensed(JNIEnv *env, jint type, jbyteArray serial) {
	char *dir = token_path(env, type, serial, "");
	if (dir != NULL) {
		free(dir);
		throw_new(env, "InvalidTokenLicenseException", "Invalid token license");
	}
}

/* the serial as the device hands it: CP1251; the folder name as it is when it has no CP1251 form */
static jbyteArray device_serial(JNIEnv *env, const char *name) {
	size_t name_len = strlen(name), in_left = name_len, out_left = name_len;
	char *out = malloc(name_len + 1), *in_p = (char *) name, *out_p = out;
	iconv_t cd = iconv_open("CP1251", "UTF-8");
	const char *bytes = name;
	size_t len = name_len;
	if (cd != (iconv_t) -1) {
		if (iconv(cd, &in_p, &in_left, &out_p, &out_left) != (size_t) -1) {
			bytes = out;
			len = out_p - out;
		}
		iconv_close(cd);
	}
	jbyteArray serial = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, serial, 0, len, (const jbyte *) bytes);
	free(out);
	return serial;
}

JNIEXPORT void JNICALL Java_by_peltelin_crypto_avtkncsp_TokenLibrary_init0(JNIEnv *env, jclass cls) {
	const char *root = getenv("AVTKNCSP_TOKENS");
	if (root == NULL || !is_dir(root)) {
		throw_new(env, "TokenException", "AVTKNCSP_TOKENS does not name a folder of tokens");
	}
}

JNIEXPORT jobjectArray JNICALL Java_by_peltelin_crypto_avtkncsp_TokenLibrary_enumerate0(JNIEnv *env,
		jclass cls, jint type) {
	const char *root = getenv("AVTKNCSP_TOKENS");
	if (root == NULL) {
		throw_new(env, "InvalidTokenStateException", "AVTKNCSP_TOKENS is not set");
		return NULL;
	}
	names_t types, tokens;
	jobject *found = NULL;
	int total = 0;
	char path[4096];
	jclass token_class = (*env)->FindClass(env, PKG "Token");
	jmethodID init = (*env)->GetMethodID(env, token_class, "<init>", "(I[B)V");
	list_dir(root, &types);
	for (int i = 0; i < types.count; i++) {
		int t = atoi(types.names[i]);
		if (t > 0 && (type == -1 || type == t)) {
			snprintf(path, sizeof(path), "%s/%s", root, types.names[i]);
			list_dir(path, &tokens);
			found = realloc(found, (total + tokens.count) * sizeof(jobject));
			for (int j = 0; j < tokens.count; j++) {
				jbyteArray serial = device_serial(env, tokens.names[j]);
				found[total++] = (*env)->NewObject(env, token_class, init, (jint) t, serial);
				(*env)->DeleteLocalRef(env, serial);
			}
			free_list(&tokens);
		}
	}
	jobjectArray result = (*env)->NewObjectArray(env, total, token_class, NULL);
	for (int k = 0; k < total; k++) {
		(*env)->SetObjectArrayElement(env, result, k, found[k]);
		(*env)->DeleteLocalRef(env, found[k]);
	}
	free(found);
	free_list(&types);
	return result;
}

JNIEXPORT jboolean JNICALL Java_by_peltelin_crypto_avtkncsp_Token_isContainerPresent(JNIEnv *env, jclass cls,
		jint type, jbyteArray serial, jbyteArray container) {
	char *path = container_path(env, type, serial, container);
	jboolean present = path != NULL && is_file(path);
	free(path);
	return present;
}

JNIEXPORT jboolean JNICALL Java_by_peltelin_crypto_avtkncsp_Token_checkContainer(JNIEnv *env, jclass cls,
		jint type, jbyteArray serial, jbyteArray container, jbyteArray password) {
	return file_holds(env, container_path(env, type, serial, container), password);
}

JNIEXPORT jboolean JNICALL Java_by_peltelin_crypto_avtkncsp_Token_checkPin(JNIEnv *env, jobject self,
		jint type, jbyteArray serial, jbyteArray pin) {
	return file_holds(env, token_path(env, type, serial, "pin"), pin);
}

JNIEXPORT void JNICALL Java_by_peltelin_crypto_avtkncsp_Token_changePin(JNIEnv *env, jclass cls,
		jint type, jbyteArray serial, jbyteArray oldPin, jbyteArray newPin) {
	refuse_licensed(env, type, serial);
}

JNIEXPORT void JNICALL Java_by_peltelin_crypto_avtkncsp_Token_importKey(JNIEnv *env, jclass cls,
		jint type, jbyteArray serial, jbyteArray container, jbyteArray password, jbyteArray pkcs8,
		jbyteArray pkcs8Password, jbyteArray entropy) {
	refuse_licensed(env, type, serial);
}

JNIEXPORT jbyteArray JNICALL Java_by_peltelin_crypto_avtkncsp_Token_exportKey(JNIEnv *env, jclass cls,
		jint type, jbyteArray serial, jbyteArray container, jbyteArray password, jbyteArray pkcs8Password) {
	refuse_licensed(env, type, serial);
	return NULL;
}

JNIEXPORT void JNICALL Java_by_peltelin_crypto_avtkncsp_Token_deleteContainer(JNIEnv *env, jclass cls,
		jint type, jbyteArray serial, jbyteArray container, jbyteArray password) {
	refuse_licensed(env, type, serial);
}

JNIEXPORT jbyteArray JNICALL Java_by_peltelin_crypto_avtkncsp_Token_readCertificate(JNIEnv *env, jclass cls,
		jint type, jbyteArray serial, jbyteArray container) {
	refuse_licensed(env, type, serial);
	return NULL;
}

JNIEXPORT void JNICALL Java_by_peltelin_crypto_avtkncsp_Token_writeCertificate(JNIEnv *env, jclass cls,
		jint type, jbyteArray serial, jbyteArray certificate, jbyteArray container, jbyteArray password) {
	refuse_licensed(env, type, serial);
}

JNIEXPORT jlong JNICALL Java_by_peltelin_crypto_avtkncsp_TokenContainersEnumeration_open(JNIEnv *env,
		jclass cls, jint type, jbyteArray serial) {
	char *path = token_path(env, type, serial, "containers");
	if (path == NULL) {
		return 0;
	}
	names_t *list = malloc(sizeof(names_t));
	list_dir(path, list);
	free(path);
	return (jlong) (intptr_t) list;
}

JNIEXPORT void JNICALL Java_by_peltelin_crypto_avtkncsp_TokenContainersEnumeration_close(JNIEnv *env,
		jclass cls, jlong handle) {
	names_t *list = (names_t *) (intptr_t) handle;
	free_list(list);
	free(list);
}

JNIEXPORT jstring JNICALL Java_by_peltelin_crypto_avtkncsp_TokenContainersEnumeration_next(JNIEnv *env,
		jobject self, jlong handle) {
	names_t *list = (names_t *) (intptr_t) handle;
	return list->pos < list->count ? (*env)->NewStringUTF(env, list->names[list->pos++]) : NULL;
}

JNIEXPORT jint JNICALL Java_by_peltelin_crypto_avtkncsp_TokenContainersEnumeration_count(JNIEnv *env,
		jclass cls, jlong handle) {
	return ((names_t *) (intptr_t) handle)->count;
}
