/*
 * Stand-in for the native library "wxcore" that com.evremex.health.core.WxCoreInterface loads with
 * System.loadLibrary("wxcore"): signal filters for heart sound (PCG), ECG and 8 kHz lung sound,
 * and an ECG analysis (R peaks, RR intervals, valid-interval marks, mean heart rate, ranges of
 * irregular rhythm). Written from the app's callers; every result is computed from the data given.
 *
 * Conventions taken from the callers:
 * - ECG and PCG run at 1000 samples/s, so one sample is one millisecond (ReplayActivity /1000).
 * - The (data, start, length) methods work on data[start, start + length). The filters return an
 *   array as long as data with the filtered samples at the same indexes (ReplayActivity draws
 *   the whole window array even when only its head was filled).
 * - Record data file: 32 ASCII bytes per sample, four floats as 8 hex digits of their IEEE bits
 *   (Float.floatToIntBits): raw PCG at 0, raw ECG at 8, filtered PCG at 16, filtered ECG at 24.
 *   Reconnect markers (PCG -1500) and data-begin markers (ECG -1500) are gaps.
 * - getRRArray: RR intervals in ms; getEcgValidArray: one 0/1 per RR interval (1 = usable);
 *   getStrArRange: "[begin, end);" per irregular range, in samples from the start of the data.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FS 1000
#define MARKER (-1500.0f)

typedef struct { float b0, b1, b2, a1, a2, z1, z2; int primed; } Biquad;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static Biquad pcgHp, pcgLp, lungHp, lungLp;

static float *ecg;              /* ECG under analysis */
static unsigned char *gap;      /* 1 where the sample is a marker or unreadable */
static int ecgCount, ecgCap;

static int *peaks, *rr, *valid;
static int peakCount, rrCount;
static char *ranges;

/* RBJ cookbook low-pass (hp = 0) or high-pass (hp = 1) biquad, Q = 1/sqrt(2). */
static void design(Biquad *q, int hp, double fc, double fs) {
    double w = 2.0 * M_PI * fc / fs, c = cos(w), alpha = sin(w) / (2.0 * 0.70710678);
    double a0 = 1.0 + alpha;
    double b1 = hp ? -(1.0 + c) : 1.0 - c;
    double b0 = hp ? (1.0 + c) / 2.0 : (1.0 - c) / 2.0;
    q->b0 = (float) (b0 / a0);
    q->b1 = (float) (b1 / a0);
    q->b2 = (float) (b0 / a0);
    q->a1 = (float) (-2.0 * c / a0);
    q->a2 = (float) ((1.0 - alpha) / a0);
    q->z1 = q->z2 = 0.0f;
    q->primed = 0;
}

/* Sets the state as if x had been the input forever, so a DC offset gives no start transient. */
static void prime(Biquad *q, float x) {
    float y = x * (q->b0 + q->b1 + q->b2) / (1.0f + q->a1 + q->a2);
    q->z2 = q->b2 * x - q->a2 * y;
    q->z1 = q->b1 * x - q->a1 * y + q->z2;
    q->primed = 1;
}

static float step(Biquad *q, float x) {
    float y;
    if (!q->primed) {
        prime(q, x);
    }
    y = q->b0 * x + q->z1;
    q->z1 = q->b1 * x - q->a1 * y + q->z2;
    q->z2 = q->b2 * x - q->a2 * y;
    return y;
}

/* Zero-phase band-pass (high-pass then low-pass, forward and backward) of x[0, n) in place. */
static void filtfilt(float *x, int n, double lo, double hi) {
    Biquad h, l;
    int i;
    if (n <= 0) {
        return;
    }
    design(&h, 1, lo, FS);
    design(&l, 0, hi, FS);
    for (i = 0; i < n; i++) {
        x[i] = step(&l, step(&h, x[i]));
    }
    design(&h, 1, lo, FS);
    design(&l, 0, hi, FS);
    for (i = n - 1; i >= 0; i--) {
        x[i] = step(&l, step(&h, x[i]));
    }
}

/* Copies data[start, start + length) (clamped) into a new C array; returns its length. */
static int readRegion(JNIEnv *env, jfloatArray data, jint start, jint length, float **out) {
    jsize total = data ? (*env)->GetArrayLength(env, data) : 0;
    int n;
    if (start < 0) {
        start = 0;
    }
    n = start < total ? total - start : 0;
    if (length < n) {
        n = length < 0 ? 0 : length;
    }
    *out = malloc(sizeof(float) * (n > 0 ? n : 1));
    if (n > 0) {
        (*env)->GetFloatArrayRegion(env, data, start, n, *out);
    }
    return n;
}

/* An array as long as data, holding y[0, n) at start and zeros elsewhere. */
static jfloatArray writeRegion(JNIEnv *env, jfloatArray data, jint start, const float *y, int n) {
    jsize total = data ? (*env)->GetArrayLength(env, data) : 0;
    jfloatArray out = (*env)->NewFloatArray(env, total);
    if (out != NULL && n > 0) {
        (*env)->SetFloatArrayRegion(env, out, start < 0 ? 0 : start, n, y);
    }
    return out;
}

static jfloatArray filterStream(JNIEnv *env, jfloatArray data, jint start, jint length,
                                Biquad *hp, Biquad *lp) {
    float *x;
    int i, n;
    jfloatArray out;
    pthread_mutex_lock(&lock);
    n = readRegion(env, data, start, length, &x);
    for (i = 0; i < n; i++) {
        x[i] = step(lp, step(hp, x[i]));
    }
    out = writeRegion(env, data, start, x, n);
    free(x);
    pthread_mutex_unlock(&lock);
    return out;
}

static void setEcg(const float *x, int n) {
    int i;
    if (n > ecgCap) {
        ecg = realloc(ecg, sizeof(float) * n);
        gap = realloc(gap, n);
        ecgCap = n;
    }
    ecgCount = n;
    for (i = 0; i < n; i++) {
        gap[i] = x[i] == MARKER || x[i] != x[i] || fabsf(x[i]) > 1e6f;
        ecg[i] = gap[i] ? 0.0f : x[i];
    }
}

/* Fills gaps with the last good sample, so markers make no QRS-like steps. */
static void holdGaps(float *x) {
    int i, first = 0;
    while (first < ecgCount && gap[first]) {
        first++;
    }
    for (i = 0; i < ecgCount; i++) {
        if (gap[i]) {
            x[i] = i > first ? x[i - 1] : (first < ecgCount ? ecg[first] : 0.0f);
        } else {
            x[i] = ecg[i];
        }
    }
}

static void addPeak(int r) {
    int i = peakCount++;
    /* a search-back beat may land before a later one already kept */
    while (i > 0 && peaks[i - 1] > r) {
        peaks[i] = peaks[i - 1];
        i--;
    }
    peaks[i] = r;
}

/* Pan-Tompkins style QRS detection on ecg[0, ecgCount): band-pass 5-15 Hz, derivative, square,
 * 150 ms moving window, adaptive signal/noise thresholds, 200 ms refractory period, T-wave check
 * and search-back for missed beats. Then RR intervals, their validity and irregular ranges. */
static void analyze(void) {
    const int win = FS * 150 / 1000, near = FS / 5;
    int n = ecgCount, i, j, k, last = -1, noisePos = -1, len = 0, cap = 64;
    float *bp, *mwi, spk = 0, npk = 0, thr, noiseVal = 0, lastSlope = 0;
    double sum = 0, acc = 0;
    int rrMean = 0;

    peakCount = rrCount = 0;
    free(peaks); free(rr); free(valid); free(ranges);
    peaks = malloc(sizeof(int) * (n / near + 2));
    rr = malloc(sizeof(int) * (n / near + 2));
    valid = malloc(sizeof(int) * (n / near + 2));
    ranges = calloc(cap, 1);
    if (n < FS / 2) {
        return;
    }
    bp = malloc(sizeof(float) * n);
    mwi = malloc(sizeof(float) * n);
    holdGaps(bp);
    for (i = 0; i < n; i++) {
        sum += bp[i];
    }
    for (i = 0; i < n; i++) {
        bp[i] -= (float) (sum / n);
    }
    filtfilt(bp, n, 5.0, 15.0);
    for (i = 0; i < n; i++) {
        float d = (i > 0 && i < n - 1) ? bp[i + 1] - bp[i - 1] : 0.0f;
        acc += (double) d * d;
        if (i >= win) {
            float e = (i - win > 0) ? bp[i - win + 1] - bp[i - win - 1] : 0.0f;
            acc -= (double) e * e;
        }
        mwi[i] = (float) (acc > 0 ? acc / win : 0);
    }
    /* thresholds learnt on the first two seconds */
    sum = 0;
    for (i = 0; i < n && i < 2 * FS; i++) {
        if (mwi[i] > spk) {
            spk = mwi[i];
        }
        sum += mwi[i];
    }
    spk /= 3.0f;
    npk = (float) (sum / i / 2.0);
    thr = npk + 0.25f * (spk - npk);

    for (i = 1; i < n - 1; i++) {
        int p = i, r, lo, isMax = mwi[i] > mwi[i - 1] && mwi[i] >= mwi[i + 1] && mwi[i] > 0;
        float pv = mwi[i], slope = 0;
        for (j = i - near; isMax && j <= i + near; j++) {
            if (j >= 0 && j < n && j != i && (j < i ? mwi[j] >= pv : mwi[j] > pv)) {
                isMax = 0;
            }
        }
        if (!isMax) {
            continue;
        }
        /* R peak: largest band-passed deflection in the window that fed this maximum */
        lo = p - win < 0 ? 0 : p - win;
        for (r = lo, j = lo; j <= p; j++) {
            if (fabsf(bp[j]) > fabsf(bp[r])) {
                r = j;
            }
        }
        for (j = r - 40; j <= r + 40; j++) {
            if (j > 0 && j < n - 1 && fabsf(bp[j + 1] - bp[j - 1]) > slope) {
                slope = fabsf(bp[j + 1] - bp[j - 1]);
            }
        }
        /* search back: a beat is missing if the gap exceeds 1.66 mean RR */
        if (last >= 0 && rrMean > 0 && r - last > rrMean * 166 / 100 && noisePos > last + near
                && noiseVal > thr * 0.5f) {
            addPeak(noisePos);
            spk = 0.25f * noiseVal + 0.75f * spk;
            last = noisePos;
            noisePos = -1;
            noiseVal = 0;
        }
        if (pv > thr && (last < 0 || (r - last >= near
                && !(r - last < FS * 360 / 1000 && slope < 0.5f * lastSlope)))) {
            if (last >= 0) {
                int rrSum = 0, c = 0;
                addPeak(r);
                for (k = peakCount - 1; k > 0 && c < 8; k--, c++) {
                    rrSum += peaks[k] - peaks[k - 1];
                }
                rrMean = c ? rrSum / c : 0;
            } else {
                addPeak(r);
            }
            spk = 0.125f * pv + 0.875f * spk;
            last = r;
            lastSlope = slope;
            noisePos = -1;
            noiseVal = 0;
        } else {
            npk = 0.125f * pv + 0.875f * npk;
            if (pv > noiseVal && r - (last < 0 ? -near : last) >= near) {
                noiseVal = pv;
                noisePos = r;
            }
        }
        thr = npk + 0.25f * (spk - npk);
    }

    /* RR intervals in ms; valid when 250..2000 ms and free of gaps */
    for (k = 0; k + 1 < peakCount; k++) {
        int g = 0;
        for (j = peaks[k]; j <= peaks[k + 1] && !g; j++) {
            g = gap[j];
        }
        rr[k] = (peaks[k + 1] - peaks[k]) * 1000 / FS;
        valid[k] = !g && rr[k] >= 250 && rr[k] <= 2000;
    }
    rrCount = peakCount > 0 ? peakCount - 1 : 0;

    /* irregular: neighbouring valid intervals differing by more than 120 ms */
    {
        int begin = -1, end = -1;
        for (k = 1; k <= rrCount; k++) {
            int hit = k < rrCount && valid[k] && valid[k - 1] && abs(rr[k] - rr[k - 1]) > 120;
            int b = 0, e = 0;
            if (hit) {
                b = peaks[k - 1] - 100 < 0 ? 0 : peaks[k - 1] - 100;
                e = peaks[k + 1] + 100 > n ? n : peaks[k + 1] + 100;
            }
            if (begin >= 0 && (!hit || b > end)) {
                if (len + 32 > cap) {
                    cap = cap * 2 + 32;
                    ranges = realloc(ranges, cap);
                }
                len += sprintf(ranges + len, "[%d, %d);", begin, end);
                begin = -1;
            }
            if (hit) {
                if (begin < 0) {
                    begin = b;
                }
                end = e;
            }
        }
    }
    free(bp);
    free(mwi);
}

static int isHex(const char *s) {
    int i;
    for (i = 0; i < 8; i++) {
        char c = s[i];
        if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))) {
            return 0;
        }
    }
    return 1;
}

static float hexFloat(const char *s) {
    unsigned int bits = 0;
    float f;
    int i;
    for (i = 0; i < 8; i++) {
        char c = s[i];
        bits = (bits << 4) | (unsigned int) (c <= '9' ? c - '0' : (c | 0x20) - 'a' + 10);
    }
    memcpy(&f, &bits, sizeof f);
    return f;
}

JNIEXPORT void JNICALL Java_com_evremex_health_core_WxCoreInterface_filterInit(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    design(&pcgHp, 1, 20.0, FS);
    design(&pcgLp, 0, 200.0, FS);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jfloatArray JNICALL Java_com_evremex_health_core_WxCoreInterface_filterPCG(JNIEnv *env, jobject self,
        jfloatArray data, jint start, jint length) {
    if (pcgHp.b0 == 0.0f) {
        Java_com_evremex_health_core_WxCoreInterface_filterInit(env, self);
    }
    return filterStream(env, data, start, length, &pcgHp, &pcgLp);
}

JNIEXPORT void JNICALL Java_com_evremex_health_core_WxCoreInterface_filter8kInit(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    design(&lungHp, 1, 100.0, 8000.0);
    design(&lungLp, 0, 2000.0, 8000.0);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jfloatArray JNICALL Java_com_evremex_health_core_WxCoreInterface_filter8kPCG(JNIEnv *env, jobject self,
        jfloatArray data, jint start, jint length) {
    if (lungHp.b0 == 0.0f) {
        Java_com_evremex_health_core_WxCoreInterface_filter8kInit(env, self);
    }
    return filterStream(env, data, start, length, &lungHp, &lungLp);
}

/* The callers pass overlapping windows (whole display buffers, replay windows), so each call
 * filters its own segment: zero-phase 0.5-40 Hz, no state carried over. */
JNIEXPORT jfloatArray JNICALL Java_com_evremex_health_core_WxCoreInterface_filterECG(JNIEnv *env, jobject self,
        jfloatArray data, jint start, jint length) {
    float *x;
    int n = readRegion(env, data, start, length, &x);
    jfloatArray out;
    filtfilt(x, n, 0.5, 40.0);
    out = writeRegion(env, data, start, x, n);
    free(x);
    return out;
}

JNIEXPORT void JNICALL Java_com_evremex_health_core_WxCoreInterface_setEcgData(JNIEnv *env, jobject self,
        jfloatArray data, jint start, jint length) {
    float *x;
    int n = readRegion(env, data, start, length, &x);
    pthread_mutex_lock(&lock);
    setEcg(x, n);
    pthread_mutex_unlock(&lock);
    free(x);
}

/* Reads the record's data file; with ecgFiltered the ECG is band-passed as filterECG does. */
JNIEXPORT void JNICALL Java_com_evremex_health_core_WxCoreInterface_setDataFile(JNIEnv *env, jobject self,
        jstring path, jboolean ecgFiltered) {
    const char *name = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    FILE *f = name ? fopen(name, "rb") : NULL;
    float *x = NULL;
    int n = 0, cap = 0, i;
    char rec[32];

    while (f != NULL && fread(rec, 1, 32, f) == 32) {
        float pcg = isHex(rec) ? hexFloat(rec) : MARKER;
        float v = isHex(rec + 8) ? hexFloat(rec + 8) : MARKER;
        if (n == cap) {
            cap = cap ? cap * 2 : 65536;
            x = realloc(x, sizeof(float) * cap);
        }
        x[n++] = pcg == MARKER ? MARKER : v;
    }
    if (f != NULL) {
        fclose(f);
    }
    if (name != NULL) {
        (*env)->ReleaseStringUTFChars(env, path, name);
    }
    pthread_mutex_lock(&lock);
    setEcg(x, n);
    if (ecgFiltered && n > 0) {
        holdGaps(ecg);
        filtfilt(ecg, n, 0.5, 40.0);
        for (i = 0; i < n; i++) {
            ecg[i] = gap[i] ? 0.0f : ecg[i];
        }
    }
    pthread_mutex_unlock(&lock);
    free(x);
}

JNIEXPORT void JNICALL Java_com_evremex_health_core_WxCoreInterface_analyzeEx(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    analyze();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_evremex_health_core_WxCoreInterface_getMeanHeartRate(JNIEnv *env, jobject self) {
    long sum = 0;
    int k, c = 0;
    pthread_mutex_lock(&lock);
    for (k = 0; k < rrCount; k++) {
        if (valid[k]) {
            sum += rr[k];
            c++;
        }
    }
    pthread_mutex_unlock(&lock);
    return c && sum ? (jint) (60000.0 * c / sum + 0.5) : 0;
}

static jintArray intArray(JNIEnv *env, const int *v) {
    jintArray out;
    pthread_mutex_lock(&lock);
    out = (*env)->NewIntArray(env, rrCount);
    if (out != NULL && rrCount > 0) {
        (*env)->SetIntArrayRegion(env, out, 0, rrCount, (const jint *) v);
    }
    pthread_mutex_unlock(&lock);
    return out;
}

JNIEXPORT jintArray JNICALL Java_com_evremex_health_core_WxCoreInterface_getRRArray(JNIEnv *env, jobject self) {
    return intArray(env, rr);
}

JNIEXPORT jintArray JNICALL Java_com_evremex_health_core_WxCoreInterface_getEcgValidArray(JNIEnv *env, jobject self) {
    return intArray(env, valid);
}

JNIEXPORT jstring JNICALL Java_com_evremex_health_core_WxCoreInterface_getStrArRange(JNIEnv *env, jobject self) {
    jstring out;
    pthread_mutex_lock(&lock);
    out = (*env)->NewStringUTF(env, ranges ? ranges : "");
    pthread_mutex_unlock(&lock);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_evremex_health_core_WxCoreInterface_getCoreAlgorithmVersion(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "wxcore-standin 1.0");
}
