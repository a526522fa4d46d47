/*
 * The "talk" native library that com.zalvovan.talk.TalkProhibitedWords loads: it masks the
 * prohibited words found in a text. The states file is the plainest form: the words, one a line,
 * UTF-8. Each prohibited word found is replaced by the mark, once for each of its characters;
 * ASCII letters match in either case. With onlyWholeWords a word matches only where it stands
 * alone (no letter, digit or non-ASCII character right before or after it).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

static char **words;
static int wordCount;
static char *mark;
static int onlyWholeWords = 1;

static void freeStates(void) {
    for (int i = 0; i < wordCount; i++) free(words[i]);
    free(words);
    free(mark);
    words = NULL;
    mark = NULL;
    wordCount = 0;
}

JNIEXPORT void JNICALL Java_com_zalvovan_talk_TalkProhibitedWords_initProhibitedStates(
        JNIEnv *env, jclass cls, jboolean isUseLog, jbyteArray states, jint size, jstring converted) {
    freeStates();
    jbyte *bytes = (*env)->GetByteArrayElements(env, states, NULL);
    int length = size < (*env)->GetArrayLength(env, states) ? size : (*env)->GetArrayLength(env, states);
    words = malloc(sizeof(char *) * (length / 2 + 1));
    for (int start = 0; start < length;) {
        int end = start;
        while (end < length && bytes[end] != '\n') end++;
        int wordEnd = end;
        while (wordEnd > start && (bytes[wordEnd - 1] == '\r' || bytes[wordEnd - 1] == ' ')) wordEnd--;
        if (wordEnd > start) {
            words[wordCount] = malloc(wordEnd - start + 1);
            memcpy(words[wordCount], bytes + start, wordEnd - start);
            words[wordCount++][wordEnd - start] = 0;
        }
        start = end + 1;
    }
    (*env)->ReleaseByteArrayElements(env, states, bytes, JNI_ABORT);
    const char *convertedChars = (*env)->GetStringUTFChars(env, converted, NULL);
    mark = strdup(convertedChars);
    (*env)->ReleaseStringUTFChars(env, converted, convertedChars);
    if (isUseLog) fprintf(stderr, "talk: %d prohibited words, mark %s\n", wordCount, mark);
}

JNIEXPORT void JNICALL Java_com_zalvovan_talk_TalkProhibitedWords_setOnlyWholeWords(
        JNIEnv *env, jclass cls, jboolean bOnlyWholeWords) {
    onlyWholeWords = bOnlyWholeWords;
}

static int isWordByte(unsigned char c) {
    return c >= 0x80 || isalnum(c) || c == '_';
}

/* the length of the longest word that matches text at position i, 0 when none */
static int matchAt(const char *text, int textLength, int i) {
    int best = 0;
    for (int w = 0; w < wordCount; w++) {
        int n = strlen(words[w]);
        if (n <= best || i + n > textLength) continue;
        int k = 0;
        while (k < n && tolower((unsigned char) text[i + k]) == tolower((unsigned char) words[w][k])) k++;
        if (k < n) continue;
        if (onlyWholeWords && ((i > 0 && isWordByte(text[i - 1])) || (i + n < textLength && isWordByte(text[i + n])))) continue;
        best = n;
    }
    return best;
}

JNIEXPORT jstring JNICALL Java_com_zalvovan_talk_TalkProhibitedWords_parseText(
        JNIEnv *env, jclass cls, jstring textString) {
    const char *text = (*env)->GetStringUTFChars(env, textString, NULL);
    int textLength = strlen(text);
    int markLength = mark == NULL ? 0 : strlen(mark);
    char *out = malloc(textLength * (markLength + 1) + 1);
    int o = 0;
    for (int i = 0; i < textLength;) {
        int n = (i == 0 || (text[i] & 0xC0) != 0x80) ? matchAt(text, textLength, i) : 0;
        if (n == 0) {
            out[o++] = text[i++];
            continue;
        }
        for (int k = i; k < i + n; k++) {
            if ((text[k] & 0xC0) != 0x80) {
                memcpy(out + o, mark, markLength);
                o += markLength;
            }
        }
        i += n;
    }
    out[o] = 0;
    (*env)->ReleaseStringUTFChars(env, textString, text);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}
