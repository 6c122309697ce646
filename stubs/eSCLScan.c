/*
 * Stand-in for libeSCLScan, the native eSCL client, which is not available here. A small working
 * replacement on libcurl: it speaks eSCL over HTTP (HTTPS when asked) to the host and port given to
 * createScanInstance, and hands each scanned document to eSCLScanJNI.onGetScanImage.
 */
#include <jni.h>
#include <curl/curl.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

typedef struct {
    char baseURL[512];
} ScanInstance;

typedef struct {
    char *data;
    size_t len;
} Buffer;

static size_t appendBody(char *ptr, size_t size, size_t nmemb, void *userdata)
{
    Buffer *buf = userdata;
    size_t n = size * nmemb;
    buf->data = realloc(buf->data, buf->len + n + 1);
    memcpy(buf->data + buf->len, ptr, n);
    buf->len += n;
    buf->data[buf->len] = '\0';
    return n;
}

/* keeps the Location header's value, without its trailing CR LF */
static size_t keepLocation(char *ptr, size_t size, size_t nmemb, void *userdata)
{
    size_t n = size * nmemb;
    if (n > 9 && strncasecmp(ptr, "Location:", 9) == 0) {
        Buffer *location = userdata;
        size_t start = 9, end = n;
        while (start < end && ptr[start] == ' ')
            start++;
        while (end > start && (ptr[end - 1] == '\r' || ptr[end - 1] == '\n'))
            end--;
        location->len = 0;
        appendBody(ptr + start, 1, end - start, location);
    }
    return n;
}

/* Runs one request on the instance's scanner; returns the HTTP status, or -(curl error) when the scanner cannot be reached. */
static long request(ScanInstance *inst, const char *path, const char *postBody, Buffer *body, Buffer *location)
{
    char url[2048];
    if (strncmp(path, "http://", 7) == 0 || strncmp(path, "https://", 8) == 0)
        snprintf(url, sizeof url, "%s", path);
    else
        snprintf(url, sizeof url, "%s%s", inst->baseURL, path);

    CURL *curl = curl_easy_init();
    struct curl_slist *headers = NULL;
    curl_easy_setopt(curl, CURLOPT_URL, url);
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, appendBody);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, body);
    curl_easy_setopt(curl, CURLOPT_CONNECTTIMEOUT, 10L);
    if (location != NULL) {
        curl_easy_setopt(curl, CURLOPT_HEADERFUNCTION, keepLocation);
        curl_easy_setopt(curl, CURLOPT_HEADERDATA, location);
    }
    if (postBody != NULL) {
        headers = curl_slist_append(headers, "Content-Type: text/xml");
        curl_easy_setopt(curl, CURLOPT_HTTPHEADER, headers);
        curl_easy_setopt(curl, CURLOPT_POSTFIELDS, postBody);
    }
    long status;
    CURLcode rc = curl_easy_perform(curl);
    if (rc == CURLE_OK)
        curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &status);
    else
        status = -(long) rc;
    curl_slist_free_all(headers);
    curl_easy_cleanup(curl);
    return status;
}

JNIEXPORT jlong JNICALL Java_com_talreren_mobilescan_escl_eSCLScanJNI_createScanInstance(JNIEnv *env, jobject thiz,
        jstring hostURLName, jint port, jboolean isTLS)
{
    ScanInstance *inst = calloc(1, sizeof *inst);
    const char *host = (*env)->GetStringUTFChars(env, hostURLName, NULL);
    snprintf(inst->baseURL, sizeof inst->baseURL, "%s://%s:%d", isTLS ? "https" : "http", host, port);
    (*env)->ReleaseStringUTFChars(env, hostURLName, host);
    return (jlong) (intptr_t) inst;
}

JNIEXPORT void JNICALL Java_com_talreren_mobilescan_escl_eSCLScanJNI_destroyScanInstance(JNIEnv *env, jobject thiz,
        jlong instancePtr)
{
    free((ScanInstance *) (intptr_t) instancePtr);
}

JNIEXPORT jstring JNICALL Java_com_talreren_mobilescan_escl_eSCLScanJNI_getCapabilities(JNIEnv *env, jobject thiz,
        jlong instancePtr)
{
    Buffer body = { NULL, 0 };
    long status = request((ScanInstance *) (intptr_t) instancePtr, "/eSCL/ScannerCapabilities", NULL, &body, NULL);
    jstring result = NULL;
    if (status == 200)
        result = (*env)->NewStringUTF(env, body.data != NULL ? body.data : "");
    free(body.data);
    return result;
}

JNIEXPORT jobjectArray JNICALL Java_com_talreren_mobilescan_escl_eSCLScanJNI_newJob(JNIEnv *env, jobject thiz,
        jlong instancePtr, jstring jobParam)
{
    Buffer body = { NULL, 0 }, location = { NULL, 0 };
    const char *settings = (*env)->GetStringUTFChars(env, jobParam, NULL);
    long status = request((ScanInstance *) (intptr_t) instancePtr, "/eSCL/ScanJobs", settings, &body, &location);
    (*env)->ReleaseStringUTFChars(env, jobParam, settings);
    jobjectArray result = NULL;
    if (status >= 200 && status < 300 && location.data != NULL) {
        result = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/String"), NULL);
        (*env)->SetObjectArrayElement(env, result, 0, (*env)->NewStringUTF(env, location.data));
    }
    free(body.data);
    free(location.data);
    return result;
}

JNIEXPORT jint JNICALL Java_com_talreren_mobilescan_escl_eSCLScanJNI_getScanImage(JNIEnv *env, jobject thiz,
        jlong instancePtr, jstring jobURI, jstring jobParam)
{
    Buffer body = { NULL, 0 };
    const char *uri = (*env)->GetStringUTFChars(env, jobURI, NULL);
    char path[2048];
    snprintf(path, sizeof path, "%s/NextDocument", uri);
    (*env)->ReleaseStringUTFChars(env, jobURI, uri);
    long status = request((ScanInstance *) (intptr_t) instancePtr, path, NULL, &body, NULL);
    if (status == 200) {
        jbyteArray image = (*env)->NewByteArray(env, (jsize) body.len);
        (*env)->SetByteArrayRegion(env, image, 0, (jsize) body.len, (const jbyte *) body.data);
        jmethodID onGetScanImage = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onGetScanImage", "([B)V");
        (*env)->CallVoidMethod(env, thiz, onGetScanImage, image);
    }
    free(body.data);
    return (jint) status;
}
