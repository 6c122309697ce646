/*
 * Stand-in for libTalrerenService, the native local service (a server that commands scanners),
 * which is not available here. It only serves plain HTTP on 127.0.0.1:httpPort and hands each
 * request's body to TalrerenService.onServiceRequestCallback, answering 200 with what that returns.
 * Everything it prints goes to stderr.
 */
#include <jni.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <unistd.h>

static volatile int g_stop = 0;

/* new String(bytes, "UTF-8"): binary bodies are decoded with replacement characters, never rejected */
static jstring newUtf8String(JNIEnv *env, const char *bytes, int len)
{
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jbyteArray array = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) bytes);
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    return (jstring) (*env)->NewObject(env, cls, ctor, array, charset);
}

static void sendAll(int fd, const char *data, size_t len)
{
    while (len > 0) {
        ssize_t n = send(fd, data, len, MSG_NOSIGNAL);
        if (n <= 0)
            return;
        data += n;
        len -= (size_t) n;
    }
}

static void handleClient(JNIEnv *env, jobject thiz, jmethodID callback, int fd)
{
    size_t cap = 8192, len = 0;
    char *buf = malloc(cap + 1);
    char *headerEnd = NULL;
    long contentLength = 0;

    /* read the request line and headers */
    while (headerEnd == NULL) {
        if (len == cap) {
            cap *= 2;
            buf = realloc(buf, cap + 1);
        }
        ssize_t n = recv(fd, buf + len, cap - len, 0);
        if (n <= 0) {
            free(buf);
            return;
        }
        len += (size_t) n;
        buf[len] = '\0';
        headerEnd = strstr(buf, "\r\n\r\n");
    }
    size_t headerLen = (size_t) (headerEnd - buf) + 4;

    char method[16] = "", path[1024] = "";
    sscanf(buf, "%15s %1023s", method, path);
    for (char *line = strstr(buf, "\r\n"); line != NULL && line < headerEnd; line = strstr(line + 2, "\r\n")) {
        if (strncasecmp(line + 2, "Content-Length:", 15) == 0)
            contentLength = atol(line + 17);
        else if (strncasecmp(line + 2, "Expect: 100-continue", 20) == 0)
            sendAll(fd, "HTTP/1.1 100 Continue\r\n\r\n", 25);
    }

    /* read the body */
    size_t total = headerLen + (size_t) contentLength;
    if (total > cap) {
        cap = total;
        buf = realloc(buf, cap + 1);
    }
    while (len < total) {
        ssize_t n = recv(fd, buf + len, total - len, 0);
        if (n <= 0)
            break;
        len += (size_t) n;
    }
    int bodyLen = (int) (len - headerLen);
    fprintf(stderr, "[TalrerenService stand-in] %s %s (%d bytes)\n", method, path, bodyLen);

    jstring reply = (jstring) (*env)->CallObjectMethod(env, thiz, callback,
            newUtf8String(env, buf + headerLen, bodyLen));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        reply = NULL;
    }
    free(buf);

    jbyteArray replyBytes = NULL;
    if (reply != NULL) {
        jclass cls = (*env)->FindClass(env, "java/lang/String");
        jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
        replyBytes = (jbyteArray) (*env)->CallObjectMethod(env, reply, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    }
    int replyLen = replyBytes == NULL ? 0 : (*env)->GetArrayLength(env, replyBytes);
    char header[256];
    int n = snprintf(header, sizeof header,
            "HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\n"
            "Access-Control-Allow-Origin: *\r\nContent-Length: %d\r\nConnection: close\r\n\r\n", replyLen);
    sendAll(fd, header, (size_t) n);
    if (replyLen > 0) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, replyBytes, NULL);
        sendAll(fd, (const char *) bytes, (size_t) replyLen);
        (*env)->ReleaseByteArrayElements(env, replyBytes, bytes, JNI_ABORT);
    }
}

JNIEXPORT jint JNICALL Java_com_talreren_mobilescan_TalrerenService_startService(JNIEnv *env, jobject thiz,
        jstring installPath, jstring androidAttr, jint httpPort, jint httpsPort, jint bEnableHtml, jint type)
{
    jmethodID callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz),
            "onServiceRequestCallback", "(Ljava/lang/String;)Ljava/lang/String;");
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    int on = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_port = htons((unsigned short) httpPort);
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (bind(fd, (struct sockaddr *) &addr, sizeof addr) != 0 || listen(fd, 16) != 0) {
        fprintf(stderr, "[TalrerenService stand-in] cannot listen on 127.0.0.1:%d: %s\n", httpPort, strerror(errno));
        close(fd);
        return -1;
    }
    g_stop = 0;
    fprintf(stderr, "[TalrerenService stand-in] listening on 127.0.0.1:%d\n", httpPort);

    while (!g_stop) {
        struct pollfd pfd = { fd, POLLIN, 0 };
        if (poll(&pfd, 1, 200) <= 0)
            continue;
        int client = accept(fd, NULL, NULL);
        if (client < 0)
            continue;
        (*env)->PushLocalFrame(env, 16);
        handleClient(env, thiz, callback, client);
        (*env)->PopLocalFrame(env, NULL);
        close(client);
    }
    close(fd);
    fprintf(stderr, "[TalrerenService stand-in] stopped\n");
    return 0;
}

JNIEXPORT void JNICALL Java_com_talreren_mobilescan_TalrerenService_stopService(JNIEnv *env, jobject thiz)
{
    g_stop = 1;
}

JNIEXPORT void JNICALL Java_com_talreren_mobilescan_TalrerenService_logDebug(JNIEnv *env, jclass cls, jstring message)
{
    const char *text = (*env)->GetStringUTFChars(env, message, NULL);
    fprintf(stderr, "%s\n", text);
    (*env)->ReleaseStringUTFChars(env, message, text);
}

JNIEXPORT void JNICALL Java_com_talreren_mobilescan_TalrerenService_collectMemory(JNIEnv *env, jclass cls)
{
}
