/*
 * Stand-in for LanleRex's native library lanlerex-lib, which can't be had here: the three JNI
 * functions that com.lanlerex.LanleRex declares. The Maven build compiles it with gcc into
 * target/native/liblanlerex-lib.so.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netinet/in.h>
#include <arpa/inet.h>

static char *config;

/* Keeps the config and starts: 0, or 1 when it is started already. */
JNIEXPORT jint JNICALL Java_com_lanlerex_LanleRex_Start(JNIEnv *env, jobject self, jstring appConfig) {
    if (config != NULL) {
        return 1;
    }
    const char *chars = (*env)->GetStringUTFChars(env, appConfig, NULL);
    config = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, appConfig, chars);
    return 0;
}

/* 0 when it was started, 1 otherwise. */
JNIEXPORT jint JNICALL Java_com_lanlerex_LanleRex_Stop(JNIEnv *env, jobject self) {
    if (config == NULL) {
        return 1;
    }
    free(config);
    config = NULL;
    return 0;
}

/* This machine's IPv4 address on an interface that is up and not loopback, else 127.0.0.1. */
JNIEXPORT jstring JNICALL Java_com_lanlerex_LanleRex_GetLocalIp(JNIEnv *env, jobject self) {
    char ip[INET_ADDRSTRLEN] = "127.0.0.1";
    struct ifaddrs *list, *it;
    if (getifaddrs(&list) == 0) {
        for (it = list; it != NULL; it = it->ifa_next) {
            if (it->ifa_addr != NULL && it->ifa_addr->sa_family == AF_INET
                    && (it->ifa_flags & IFF_UP) && !(it->ifa_flags & IFF_LOOPBACK)) {
                inet_ntop(AF_INET, &((struct sockaddr_in *) it->ifa_addr)->sin_addr, ip, sizeof ip);
                break;
            }
        }
        freeifaddrs(list);
    }
    return (*env)->NewStringUTF(env, ip);
}
