/*
 * Stand-in for the native USB library (lib/ZaldeTroNative*.dylib) together with the USB robot
 * controllers it drives, for machines that have neither. The JVM takes it with -agentpath:.
 * The attached devices come from ZALDETRO_DEVICES, e.g. "82;1234:82;5678"; each echoes the
 * last command written to it as its reply.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_DEVICES 32

static int is_open[MAX_DEVICES], product[MAX_DEVICES], serial[MAX_DEVICES];
static int has_reply[MAX_DEVICES], reply[MAX_DEVICES];

static const char *attached(void){
	const char *devices = getenv("ZALDETRO_DEVICES");
	return devices ? devices : "";
}

static int opened(jint index){
	return index >= 0 && index < MAX_DEVICES && is_open[index];
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved){
	return 0;
}

JNIEXPORT jstring JNICALL Java_zaldetro_ZaldeTro_stxFindUSBDevices(JNIEnv *env, jobject self){
	return (*env)->NewStringUTF(env, attached());
}

JNIEXPORT jint JNICALL Java_zaldetro_ZaldeTro_stxOpenUSB(JNIEnv *env, jobject self, jint productId, jint serialNumber){
	const char *entry = attached();
	int p, s;
	for(int i = 0; i < MAX_DEVICES && *entry; i++){
		if(sscanf(entry, "%d;%d", &p, &s) == 2 && p == productId && s == serialNumber){
			is_open[i] = 1;
			product[i] = p;
			serial[i] = s;
			has_reply[i] = 0;
			return i;
		}
		entry += strcspn(entry, ":");
		if(*entry)
			entry++;
	}
	return -1;
}

JNIEXPORT void JNICALL Java_zaldetro_ZaldeTro_stxCloseUSB(JNIEnv *env, jobject self, jint deviceIndex){
	if(opened(deviceIndex))
		is_open[deviceIndex] = 0;
}

JNIEXPORT jint JNICALL Java_zaldetro_ZaldeTro_stxWriteUSB(JNIEnv *env, jobject self, jint deviceIndex, jint command){
	if(!opened(deviceIndex))
		return 0;
	reply[deviceIndex] = command;
	has_reply[deviceIndex] = 1;
	return 1;
}

JNIEXPORT jstring JNICALL Java_zaldetro_ZaldeTro_stxReadUSB(JNIEnv *env, jobject self, jint deviceIndex){
	char text[16] = "";
	if(opened(deviceIndex) && has_reply[deviceIndex]){
		snprintf(text, sizeof text, "0x%02X", reply[deviceIndex]);
		has_reply[deviceIndex] = 0;
	}
	return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jint JNICALL Java_zaldetro_ZaldeTro_stxIsConnected(JNIEnv *env, jobject self, jint deviceIndex, jint serialNumber, jint productIdHex){
	return opened(deviceIndex) && serial[deviceIndex] == serialNumber && product[deviceIndex] == productIdHex;
}
