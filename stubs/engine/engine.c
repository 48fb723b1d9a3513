/*
 * Stand-in for the app's native scan engine (libengine), which can't be had here. It serves
 * the native methods of com.fenremex.security.core.AvEngine: it loads <folder>/zms.db, answers
 * its version, scans a file's bytes and a certificate's bytes against the signatures, and
 * replaces the database with a downloaded one.
 *
 * Database format (plain text, one entry a line; blank lines and lines starting with # are
 * skipped; names are single words without quotes or backslashes):
 *   version <N>
 *   file <ThreatName> <hex bytes>       a file whose bytes contain these bytes is that threat
 *   cert <ThreatName> <hex bytes>       a certificate whose bytes contain these is that threat
 *   keylogger <ThreatName> <hex bytes>  the same, counted only when the keylogger flag is set
 *   white <Label> <hex bytes>           a certificate whose bytes contain these is white-listed
 *
 * Answers are JSON: {"result":true|false,"threat_name":..,"threat_description":..}.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum kind { FILE_SIG, CERT_SIG, KEYLOGGER_SIG, WHITE_SIG };

struct sig {
    int kind;
    char name[128];
    unsigned char *bytes;
    size_t len;
};

struct db {
    int version;
    struct sig *sigs;
    size_t count;
};

static struct db loaded;
static int is_loaded = 0;
static char db_path[4096];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void free_db(struct db *d)
{
    for (size_t i = 0; i < d->count; i++)
        free(d->sigs[i].bytes);
    free(d->sigs);
    memset(d, 0, sizeof(*d));
}

/* Decodes hex text into s->bytes; returns 0 on success. */
static int decode_hex(const char *hex, struct sig *s)
{
    size_t n = strlen(hex);
    if (n % 2 != 0 || strspn(hex, "0123456789abcdefABCDEF") != n)
        return -1;
    s->len = n / 2;
    s->bytes = malloc(s->len);
    for (size_t i = 0; i < s->len; i++)
        sscanf(hex + 2 * i, "%2hhx", &s->bytes[i]);
    return 0;
}

/* Parses the database file at path into d; returns 0 on success (d is left empty otherwise). */
static int parse_db(const char *path, struct db *d)
{
    static const char *kinds[] = { "file", "cert", "keylogger", "white" };
    FILE *f = fopen(path, "r");
    char *line = NULL;
    size_t cap = 0;
    int ok = 1;

    memset(d, 0, sizeof(*d));
    d->version = -1;
    if (f == NULL)
        return -1;
    while (ok && getline(&line, &cap, f) != -1) {
        char *word = strtok(line, " \t\r\n"), *name, *hex;
        if (word == NULL || word[0] == '#')
            continue;
        if (strcmp(word, "version") == 0) {
            char *num = strtok(NULL, " \t\r\n"), *end;
            d->version = num ? (int) strtol(num, &end, 10) : -1;
            ok = num != NULL && *end == '\0';
            continue;
        }
        name = strtok(NULL, " \t\r\n");
        hex = strtok(NULL, " \t\r\n");
        int kind = -1;
        for (int k = 0; k < 4; k++)
            if (strcmp(word, kinds[k]) == 0)
                kind = k;
        if (kind < 0 || name == NULL || hex == NULL || strlen(name) >= sizeof(d->sigs->name)
                || strpbrk(name, "\"\\") != NULL) {
            ok = 0;
            break;
        }
        d->sigs = realloc(d->sigs, (d->count + 1) * sizeof(struct sig));
        struct sig *s = &d->sigs[d->count++];
        memset(s, 0, sizeof(*s));
        s->kind = kind;
        strcpy(s->name, name);
        ok = decode_hex(hex, s) == 0;
    }
    free(line);
    fclose(f);
    if (!ok || d->version < 0) {
        free_db(d);
        return -1;
    }
    return 0;
}

/* Returns the first loaded signature of the kind whose bytes appear within data, or NULL. */
static const struct sig *find(int kind, const void *data, size_t len)
{
    for (size_t i = 0; is_loaded && i < loaded.count; i++) {
        const struct sig *s = &loaded.sigs[i];
        if (s->kind == kind && memmem(data, len, s->bytes, s->len) != NULL)
            return s;
    }
    return NULL;
}

/* Reads the whole file; returns NULL if it can't be read. */
static unsigned char *read_file(const char *path, size_t *len)
{
    FILE *f = fopen(path, "rb");
    unsigned char *buf = NULL;
    size_t cap = 0, n;

    if (f == NULL)
        return NULL;
    *len = 0;
    do {
        if (*len == cap)
            buf = realloc(buf, cap = cap ? cap * 2 : 65536);
        n = fread(buf + *len, 1, cap - *len, f);
        *len += n;
    } while (n > 0);
    if (ferror(f)) {
        free(buf);
        buf = NULL;
    }
    fclose(f);
    return buf;
}

static jstring answer(JNIEnv *env, int result, const char *name, const char *description)
{
    char json[400];
    snprintf(json, sizeof(json), "{\"result\":%s,\"threat_name\":\"%s\",\"threat_description\":\"%s\"}",
             result ? "true" : "false", name, description);
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jint JNICALL Java_com_fenremex_security_core_AvEngine_initialize(JNIEnv *env, jobject self, jstring dbLocation)
{
    const char *folder = (*env)->GetStringUTFChars(env, dbLocation, NULL);
    struct db d;
    int rc;

    pthread_mutex_lock(&lock);
    snprintf(db_path, sizeof(db_path), "%s/zms.db", folder);
    (*env)->ReleaseStringUTFChars(env, dbLocation, folder);
    rc = parse_db(db_path, &d);
    if (rc == 0) {
        if (is_loaded)
            free_db(&loaded);
        loaded = d;
        is_loaded = 1;
    }
    pthread_mutex_unlock(&lock);
    return rc == 0 ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_com_fenremex_security_core_AvEngine_destroy(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    if (is_loaded)
        free_db(&loaded);
    is_loaded = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_fenremex_security_core_AvEngine_scan(JNIEnv *env, jobject self, jstring location)
{
    const char *path = (*env)->GetStringUTFChars(env, location, NULL);
    size_t len;
    unsigned char *data = read_file(path, &len);
    const struct sig *s;
    jstring res;

    (*env)->ReleaseStringUTFChars(env, location, path);
    if (data == NULL)
        return answer(env, 0, "Clean", "Clean");
    pthread_mutex_lock(&lock);
    s = find(FILE_SIG, data, len);
    res = answer(env, is_loaded, s ? s->name : "Clean", s ? s->name : "Clean");
    pthread_mutex_unlock(&lock);
    free(data);
    return res;
}

JNIEXPORT jstring JNICALL Java_com_fenremex_security_core_AvEngine_scanCert(JNIEnv *env, jobject self, jbyteArray cert, jboolean keyLogger)
{
    jsize len = (*env)->GetArrayLength(env, cert);
    jbyte *data = (*env)->GetByteArrayElements(env, cert, NULL);
    const struct sig *s;
    jstring res;

    pthread_mutex_lock(&lock);
    if (find(WHITE_SIG, data, len) != NULL)
        res = answer(env, is_loaded, "Clean", "White");
    else if ((s = find(CERT_SIG, data, len)) != NULL || (keyLogger && (s = find(KEYLOGGER_SIG, data, len)) != NULL))
        res = answer(env, is_loaded, s->name, s->name);
    else
        res = answer(env, is_loaded, "Clean", "Clean");
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, cert, data, JNI_ABORT);
    return res;
}

JNIEXPORT jint JNICALL Java_com_fenremex_security_core_AvEngine_updateDB(JNIEnv *env, jobject self, jstring location)
{
    const char *path = (*env)->GetStringUTFChars(env, location, NULL);
    size_t len;
    unsigned char *data = NULL;
    struct db d;
    FILE *out = NULL;
    int rc = 1;

    pthread_mutex_lock(&lock);
    if (db_path[0] != '\0' && parse_db(path, &d) == 0) {
        free_db(&d);
        data = read_file(path, &len);
        out = data ? fopen(db_path, "wb") : NULL;
        if (out != NULL) {
            rc = fwrite(data, 1, len, out) != len;
            rc |= fclose(out) != 0;
        }
    }
    pthread_mutex_unlock(&lock);
    free(data);
    (*env)->ReleaseStringUTFChars(env, location, path);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_fenremex_security_core_AvEngine_getDBVersion(JNIEnv *env, jobject self)
{
    int version;
    pthread_mutex_lock(&lock);
    version = is_loaded ? loaded.version : 0;
    pthread_mutex_unlock(&lock);
    return version;
}
