/*
 * Stand-in for the native library melonjni, the DS emulator core with its online lockstep client,
 * which is not part of this project. It boots any non-empty ROM file; a frame only takes in the
 * input that was set; the picture is both screens in a colour that follows the buttons held, with a
 * light square where the bottom screen is touched; the sound is a square tone while a button is
 * held. A match is played through the relay's stand-in (stubs/relay) over TCP.
 */
#include <jni.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define W 256
#define H 192
#define RATE 32823
#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_taldezo_online_NativeBridge_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int set_buttons, set_x, set_y, set_down;   /* input as last set */
static int buttons, touch_x, touch_y, touch_down;  /* input the last frame saw */
static volatile int booted, running, ui_mode, seat;
static char name[64], room[64];
static double game_start;       /* when the running game started; its sound is due from then */
static long long pairs_out;     /* sound pairs handed out since */

static double now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static void set_input(int b, int x, int y, int down) {
    pthread_mutex_lock(&lock);
    set_buttons = b; set_x = x; set_y = y; set_down = down;
    pthread_mutex_unlock(&lock);
}

static void step_frame(void) {
    pthread_mutex_lock(&lock);
    buttons = set_buttons; touch_x = set_x; touch_y = set_y; touch_down = set_down;
    pthread_mutex_unlock(&lock);
}

static void start_game(void) {
    pthread_mutex_lock(&lock);
    game_start = now(); pairs_out = 0;
    pthread_mutex_unlock(&lock);
}

static void draw(jint *top, jint *bottom) {
    pthread_mutex_lock(&lock);
    int b = buttons, tx = touch_x, ty = touch_y, down = touch_down;
    pthread_mutex_unlock(&lock);
    /* An odd multiplier gives each button mask its own colour. */
    jint color = (jint) (0xFF000000u | ((b * 0x2F4A73u + 0x203040u) & 0xFFFFFFu));
    for (int i = 0; i < W * H; i++) top[i] = bottom[i] = color;
    for (int y = ty - 4; down && y <= ty + 4; y++)
        for (int x = tx - 4; x <= tx + 4; x++)
            if (x >= 0 && x < W && y >= 0 && y < H) bottom[y * W + x] = (jint) 0xFFF0F0F0u;
}

static void keep(JNIEnv *env, jstring s, char *to, size_t size) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(to, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static int dial(const char *host, int port) {
    struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *ai;
    char service[16];
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &ai) != 0) return -1;
    int fd = socket(ai->ai_family, SOCK_STREAM, 0);
    if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) { close(fd); fd = -1; }
    freeaddrinfo(ai);
    return fd;
}

/* One line from the relay within ms (-1: no limit): 1 read, 0 none yet, -1 closed. */
static int read_line(int fd, char *line, int size, int ms) {
    struct pollfd p = { .fd = fd, .events = POLLIN };
    if (poll(&p, 1, ms) == 0) return 0;
    for (int n = 0; n < size - 1 && read(fd, line + n, 1) == 1; n++)
        if (line[n] == '\n') { line[n] = 0; return 1; }
    return -1;
}

FN(jint, nativeInit)(JNIEnv *env, jobject self, jstring rom, jstring biosDir) {
    char path[512];
    struct stat st;
    keep(env, rom, path, sizeof path);
    booted = stat(path, &st) == 0 && st.st_size > 0;
    if (booted) start_game();
    return booted;
}

FN(void, nativeRunFrame)(JNIEnv *env, jobject self) { step_frame(); }

FN(jint, nativeIsBooted)(JNIEnv *env, jobject self) { return booted; }

FN(void, nativeGetFramebuffer)(JNIEnv *env, jobject self, jintArray top, jintArray bottom) {
    jint *t = (*env)->GetIntArrayElements(env, top, NULL), *b = (*env)->GetIntArrayElements(env, bottom, NULL);
    draw(t, b);
    (*env)->ReleaseIntArrayElements(env, top, t, 0);
    (*env)->ReleaseIntArrayElements(env, bottom, b, 0);
}

FN(void, nativeSetInput)(JNIEnv *env, jobject self, jint b, jint x, jint y, jboolean down) {
    set_input(b, x, y, down);
}

FN(void, nativeSetLocalInput)(JNIEnv *env, jobject self, jint b, jint x, jint y, jboolean down) {
    set_input(b, x, y, down);
}

FN(jint, nativeMySeat)(JNIEnv *env, jobject self) { return seat; }

FN(void, nativeSetName)(JNIEnv *env, jobject self, jstring s) { keep(env, s, name, sizeof name); }

FN(void, nativeSetRoom)(JNIEnv *env, jobject self, jstring s) { keep(env, s, room, sizeof room); }

FN(jint, nativeUiMode)(JNIEnv *env, jobject self) { return ui_mode; }

FN(jint, nativeMpRunning)(JNIEnv *env, jobject self) { return running; }

/* Nothing is downloaded from the host. */
FN(jint, nativeRomFetchPct)(JNIEnv *env, jobject self) { return -1; }

/* Takes a seat from the relay, waits for the host's start, and plays 60 Hz frames until the end. */
FN(jint, nativeJoinRoom)(JNIEnv *env, jobject self, jstring rom, jstring stateDir, jstring relayHost,
                         jint relayPort, jint delay) {
    char host[256], dir[512], line[128], board[600];
    int ok = 0, mine, players, fd;
    struct stat st;
    keep(env, relayHost, host, sizeof host);
    keep(env, stateDir, dir, sizeof dir);
    if ((fd = dial(host, relayPort)) < 0) return 0;
    snprintf(line, sizeof line, "JOIN %s %s\n", room, name);
    if (write(fd, line, strlen(line)) > 0 && read_line(fd, line, sizeof line, -1) == 1
            && sscanf(line, "SEAT %d", &mine) == 1) {
        seat = mine;
        ui_mode = 1;  /* waiting for the host */
        if (read_line(fd, line, sizeof line, -1) == 1 && sscanf(line, "START %d", &players) == 1) {
            snprintf(board, sizeof board, "%s/board_live%d_p%d.bin", dir, players, mine);
            if (stat(board, &st) == 0 && st.st_size > 0) {
                ok = 1;
                start_game();
                running = 1;
                while (read_line(fd, line, sizeof line, 16) == 0) step_frame();
                running = 0;
            }
        }
        ui_mode = 0;
    }
    close(fd);
    return ok;
}

FN(jdouble, nativeRunHeadlessMP)(JNIEnv *env, jobject self, jstring rom, jstring stateDir, jint seatNo,
                                 jstring relayHost, jint relayPort, jint delay, jlong frames) {
    char host[256];
    keep(env, relayHost, host, sizeof host);
    int fd = dial(host, relayPort);
    if (fd < 0) return 0.0;
    double t0 = now();
    for (jlong f = 0; f < frames; f++) {
        step_frame();
        double wait = t0 + (f + 1) / 60.0 - now();
        if (wait > 0) usleep((useconds_t) (wait * 1e6));
    }
    close(fd);
    double took = now() - t0;
    return took > 0 ? frames / took : 0.0;
}

FN(void, nativeRenderMP)(JNIEnv *env, jobject self, jint seatIdx, jobject top, jobject bottom) {
    jintArray t = (*env)->NewIntArray(env, W * H), b = (*env)->NewIntArray(env, W * H);
    jint *tp = (*env)->GetIntArrayElements(env, t, NULL), *bp = (*env)->GetIntArrayElements(env, b, NULL);
    draw(tp, bp);
    (*env)->ReleaseIntArrayElements(env, t, tp, 0);
    (*env)->ReleaseIntArrayElements(env, b, bp, 0);
    jmethodID setPixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, top), "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, top, setPixels, t, 0, W, 0, 0, W, H);
    (*env)->CallVoidMethod(env, bottom, setPixels, b, 0, W, 0, 0, W, H);
    (*env)->DeleteLocalRef(env, t);
    (*env)->DeleteLocalRef(env, b);
}

/* Interleaved 16-bit stereo, as much as the clock has made due since the game started. */
FN(jint, nativeReadAudio)(JNIEnv *env, jobject self, jshortArray buf, jint maxPairs) {
    if (!running && !booted) return 0;
    pthread_mutex_lock(&lock);
    long long due = (long long) ((now() - game_start) * RATE) - pairs_out;
    if (due > maxPairs) due = maxPairs;
    int held = set_buttons != 0;
    long long first = pairs_out;
    if (due > 0) pairs_out += due;
    pthread_mutex_unlock(&lock);
    if (due <= 0) return 0;
    jshort *s = (*env)->GetShortArrayElements(env, buf, NULL);
    for (int i = 0; i < due; i++)
        s[2 * i] = s[2 * i + 1] = held ? (((first + i) / 40) % 2 ? 6000 : -6000) : 0;
    (*env)->ReleaseShortArrayElements(env, buf, s, 0);
    return (jint) due;
}
