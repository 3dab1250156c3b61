/*
 * Stand-in for the vendor's native diagnostic engine (libiscane_offline.so), which talks to the
 * vehicle modem. It is not rebuilt: this plain JNI library holds only the natives that the Java
 * code calls, each answering from what it was given, so that the app's own code runs.
 *
 * The modem's code and VM version come from the environment (VM_MCODE, hexadecimal, and
 * VM_VERSION). Vehicle packages: the gdata token is "vid_lang_ver_type"; installed packages sit in
 * the app folder's pkg/data as vid_lang_ver_type.pkg; the package list is text of
 * <pkg vid="" ver="" lang="" type="">description</pkg> records, as the vendor server stand-in
 * (stubs/server) sends it.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_PKGS 256

typedef struct {
    long long vid, ver, lang, type;
    int testing;
    char des[256];
} Pkg;

static char g_temp_dir[1024], g_work_dir[1024], g_external_dir[1024];
static jobject g_context, g_modem_link;
static int g_engine_on;
static Pkg g_pkgs[MAX_PKGS];
static int g_pkg_count;

static void remember(JNIEnv *env, jstring s, char *dst, size_t size) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(dst, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static const char *env_or(const char *name, const char *fallback) {
    const char *v = getenv(name);
    return v ? v : fallback;
}

/* Number after "key": in a flat JSON object; 0 when absent. */
static long long json_num(const char *json, const char *key) {
    char pat[64];
    snprintf(pat, sizeof pat, "\"%s\":", key);
    const char *p = strstr(json, pat);
    return p ? strtoll(p + strlen(pat), NULL, 10) : 0;
}

/* String after "key": in a flat JSON object, unescaped into out; "" when absent. */
static void json_str(const char *json, const char *key, char *out, size_t size) {
    char pat[64];
    size_t n = 0;
    snprintf(pat, sizeof pat, "\"%s\":\"", key);
    const char *p = strstr(json, pat);
    if (p) {
        for (p += strlen(pat); *p && *p != '"' && n + 1 < size; p++) {
            if (*p == '\\' && p[1]) {
                p++;
            }
            out[n++] = *p;
        }
    }
    out[n] = 0;
}

/* Appends s to out as a JSON string literal. */
static void json_quote(char *out, size_t size, const char *s) {
    size_t n = strlen(out);
    if (n + 1 < size) out[n++] = '"';
    for (; *s && n + 2 < size; s++) {
        if (*s == '"' || *s == '\\') out[n++] = '\\';
        out[n++] = *s;
    }
    if (n + 1 < size) out[n++] = '"';
    out[n] = 0;
}

/* The app folder's pkg/data: the work dir's parent (autoland/<tag>/work) + pkg/data. */
static int pkg_data_dir(char *out, size_t size) {
    char base[1024];
    snprintf(base, sizeof base, "%s", g_work_dir);
    size_t n = strlen(base);
    while (n > 0 && base[n - 1] == '/') base[--n] = 0;
    char *slash = strrchr(base, '/');
    if (!g_work_dir[0] || !slash) return 0;
    *slash = 0;
    snprintf(out, size, "%s/pkg/data", base);
    return 1;
}

static jstring str(JNIEnv *env, const char *s) {
    return (*env)->NewStringUTF(env, s);
}

static void call_helper(JNIEnv *env, const char *method, const char *sig, jint msg, const char *json) {
    jclass helper = (*env)->FindClass(env, "com/lannotor/dol/JniMessageHelper");
    jmethodID m = (*env)->GetStaticMethodID(env, helper, method, sig);
    jstring js = str(env, json);
    if (sig[strlen(sig) - 1] == 'V') {
        (*env)->CallStaticVoidMethod(env, helper, m, msg, js);
    } else {
        (*env)->CallStaticIntMethod(env, helper, m, msg, js);
    }
    (*env)->DeleteLocalRef(env, js);
}

static void close_modem_link(JNIEnv *env) {
    if (g_modem_link) {
        jclass cls = (*env)->GetObjectClass(env, g_modem_link);
        (*env)->CallVoidMethod(env, g_modem_link, (*env)->GetMethodID(env, cls, "disconnect", "()V"));
        (*env)->DeleteGlobalRef(env, g_modem_link);
        g_modem_link = NULL;
    }
}

/* ---- BaseVMBridge ---- */

JNIEXPORT void JNICALL Java_com_lannotor_dol_BaseVMBridge_InitContext(JNIEnv *env, jobject self, jobject context) {
    if (g_context) (*env)->DeleteGlobalRef(env, g_context);
    g_context = (*env)->NewGlobalRef(env, context);
}

JNIEXPORT void JNICALL Java_com_lannotor_dol_BaseVMBridge_SetTempDir(JNIEnv *env, jobject self, jstring dir) {
    remember(env, dir, g_temp_dir, sizeof g_temp_dir);
}

JNIEXPORT void JNICALL Java_com_lannotor_dol_BaseVMBridge_SetWorkDir(JNIEnv *env, jobject self, jstring dir) {
    remember(env, dir, g_work_dir, sizeof g_work_dir);
}

JNIEXPORT void JNICALL Java_com_lannotor_dol_BaseVMBridge_InitDolEngine(JNIEnv *env, jobject self) {
    g_engine_on = 1;
}

JNIEXPORT void JNICALL Java_com_lannotor_dol_BaseVMBridge_CloseDolEngine(JNIEnv *env, jobject self) {
    close_modem_link(env);
    g_engine_on = 0;
}

JNIEXPORT void JNICALL Java_com_lannotor_dol_BaseVMBridge_DoVDolCoreEvent(JNIEnv *env, jclass cls, jint ms) {
    usleep((useconds_t) ms * 1000);
}

/* The engine hands each UI event back to the UI on its own path, JniMessageHelper. */
JNIEXPORT void JNICALL Java_com_lannotor_dol_BaseVMBridge_NotifyEventToVM(JNIEnv *env, jobject self, jint event, jstring json) {
    const char *c = (*env)->GetStringUTFChars(env, json, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, json, c);
    call_helper(env, "sendVMJSONMessage", "(ILjava/lang/String;)I", event, copy);
    free(copy);
}

JNIEXPORT jlong JNICALL Java_com_lannotor_dol_BaseVMBridge_GetVehicleModemID(JNIEnv *env, jobject self) {
    return (jlong) strtoull(env_or("VM_MCODE", "0"), NULL, 16);
}

/* ---- DolVMBridge ---- */

JNIEXPORT void JNICALL Java_com_lannotor_dol_DolVMBridge_SetExternalDir(JNIEnv *env, jobject self, jstring dir) {
    remember(env, dir, g_external_dir, sizeof g_external_dir);
}

JNIEXPORT jstring JNICALL Java_com_lannotor_dol_DolVMBridge_GetVMConfig(JNIEnv *env, jobject self) {
    char out[256] = "{\"mcode\":";
    json_quote(out, sizeof out, env_or("VM_MCODE", ""));
    snprintf(out + strlen(out), sizeof out - strlen(out), ",\"vm\":%d,\"vmstr\":\"\"}", atoi(env_or("VM_VERSION", "0")));
    return str(env, out);
}

JNIEXPORT jboolean JNICALL Java_com_lannotor_dol_DolVMBridge_SetVehicleModemBTMac(JNIEnv *env, jobject self, jstring mac) {
    close_modem_link(env);
    jclass cls = (*env)->FindClass(env, "com/lannotor/dol/DolPacketComm");
    jobject link = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V"), mac);
    jboolean ok = (*env)->CallBooleanMethod(env, link, (*env)->GetMethodID(env, cls, "connect", "()Z"));
    if (ok) g_modem_link = (*env)->NewGlobalRef(env, link);
    return ok;
}

/* cmd 3: the gdata token of a package; 2: install the downloaded file; -1: delete a package. */
JNIEXPORT jstring JNICALL Java_com_lannotor_dol_DolVMBridge_SetStatus2(JNIEnv *env, jobject self, jint cmd, jstring json) {
    const char *c = (*env)->GetStringUTFChars(env, json, NULL);
    long long vid = json_num(c, "vid"), lang = json_num(c, "lang"), ver = json_num(c, "ver"), type = json_num(c, "type");
    char file[1024], dir[1024], path[2200], out[2200] = "";
    json_str(c, "file", file, sizeof file);
    (*env)->ReleaseStringUTFChars(env, json, c);

    if (cmd == 3) {
        snprintf(out, sizeof out, "%lld_%lld_%lld_%lld", vid, lang, ver, type);
    } else if (cmd == 2 && pkg_data_dir(dir, sizeof dir)) {
        snprintf(path, sizeof path, "%s/%lld_%lld_%lld_%lld.pkg", dir, vid, lang, ver, type);
        if (file[0] && rename(file, path) == 0) snprintf(out, sizeof out, "%s", path);
    } else if (cmd == -1 && pkg_data_dir(dir, sizeof dir)) {
        char prefix[64], suffix[32];
        snprintf(prefix, sizeof prefix, "%lld_%lld_", vid, lang);
        snprintf(suffix, sizeof suffix, "_%lld.pkg", type);
        DIR *d = opendir(dir);
        struct dirent *e;
        while (d && (e = readdir(d)) != NULL) {
            size_t n = strlen(e->d_name), s = strlen(suffix);
            if (strncmp(e->d_name, prefix, strlen(prefix)) == 0 && n > s && strcmp(e->d_name + n - s, suffix) == 0) {
                snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
                if (unlink(path) == 0) snprintf(out, sizeof out, "%s", path);
            }
        }
        if (d) closedir(d);
    }
    return str(env, out);
}

/* Value of attribute name="..." inside the tag that starts at tag. */
static const char *attr(const char *tag, const char *end, const char *name, char *out, size_t size) {
    char pat[32];
    size_t n = 0;
    snprintf(pat, sizeof pat, " %s=\"", name);
    const char *p = strstr(tag, pat);
    if (p && p < end) {
        for (p += strlen(pat); *p && *p != '"' && n + 1 < size; p++) out[n++] = *p;
    }
    out[n] = 0;
    return out;
}

static void parse_list(const char *text, int testing) {
    const char *p = text;
    char v[64];
    while ((p = strstr(p, "<pkg")) != NULL && g_pkg_count < MAX_PKGS) {
        const char *gt = strchr(p, '>'), *close = gt ? strstr(gt, "</pkg>") : NULL;
        if (!close) break;
        Pkg *k = &g_pkgs[g_pkg_count++];
        k->vid = atoll(attr(p, gt, "vid", v, sizeof v));
        k->ver = atoll(attr(p, gt, "ver", v, sizeof v));
        k->lang = atoll(attr(p, gt, "lang", v, sizeof v));
        k->type = atoll(attr(p, gt, "type", v, sizeof v));
        k->testing = testing;
        snprintf(k->des, sizeof k->des, "%.*s", (int) (close - gt - 1), gt + 1);
        p = close + 6;
    }
}

/* Reads the release and testing lists the server sent and posts them to the UI as cmd 6759. */
JNIEXPORT jboolean JNICALL Java_com_lannotor_dol_DolVMBridge_ParseXMLData(JNIEnv *env, jobject self, jstring list, jstring testing) {
    jstring lists[2] = {list, testing};
    g_pkg_count = 0;
    for (int i = 0; i < 2; i++) {
        if (!lists[i]) continue;
        const char *c = (*env)->GetStringUTFChars(env, lists[i], NULL);
        parse_list(c, i);
        (*env)->ReleaseStringUTFChars(env, lists[i], c);
    }
    size_t size = 64 + (size_t) g_pkg_count * 400;
    char *out = malloc(size);
    snprintf(out, size, "{\"cmd\":6759,\"Status\":1,\"List\":[");
    for (int i = 0; i < g_pkg_count; i++) {
        Pkg *k = &g_pkgs[i];
        snprintf(out + strlen(out), size - strlen(out), "%s{\"Vid\":%lld,\"Ver\":%lld,\"Lang\":%lld,\"Type\":%lld,\"Testing\":%d,\"Des\":",
                 i ? "," : "", k->vid, k->ver, k->lang, k->type, k->testing);
        json_quote(out, size, k->des);
        strcat(out, "}");
    }
    strcat(out, "]}");
    call_helper(env, "postVMJSONMessage", "(ILjava/lang/String;)V", 6759, out);
    free(out);
    return JNI_TRUE;
}

/* {"ver":…, "lang":…} of the listed package of type vt, or {} when there is none. */
JNIEXPORT jstring JNICALL Java_com_lannotor_dol_DolVMBridge_GetVehicldeInfo(JNIEnv *env, jobject self, jint cmd, jint vt) {
    char out[128] = "{}";
    for (int i = 0; i < g_pkg_count; i++) {
        if (g_pkgs[i].type == vt) {
            snprintf(out, sizeof out, "{\"ver\":%lld,\"lang\":%lld}", g_pkgs[i].ver, g_pkgs[i].lang);
            break;
        }
    }
    return str(env, out);
}
