/*
 * velocity-jni: the word prediction engine behind com.evsalix.velocity.trial.VelocityJNI.
 * Plain C99 + libc (POSIX stat/mkdir/opendir/pthread), no other library.
 *
 * FILE FORMATS (the engine's own; text is UTF-8 with "\n" or "\r\n" line ends; every number in a
 * .fac frequency file is an unsigned 32-bit big-endian integer, as DataOutputStream.writeInt writes)
 *
 * Velocity.ini (the path given to startVelocity), as AppSettings.loadIni/saveIni read and write it:
 *   ActiveContext=<key>  Location=<data dir>/  SpellCheckMode=true|false, then per language a block
 *   "[Context]" Name=<name> Language=<code>[;<code>...] Keymaps=... Layouts=... HasCustomFont=.. Version=..
 *   A key names a context when both, lower-cased without white space (or also without "(" ")"),
 *   are equal. Its folder is Location + the first existing directory of: the key as given, the name
 *   lower-cased without white space, the same without brackets, the name lower-cased. Below, <lang>
 *   is that folder's own name and <code> the first Language code.
 *
 * In the language folder (word index i = 0-based line number; an empty, invalid or repeated line
 * keeps its index but holds no word):
 *   <code>.vic (else <lang>.vic)     the dictionary, one word per line
 *   <lang>-<code>-freqtrained.fac    trained frequency of word i at byte 4*i; without this file
 *                                    word i counts N-i (a list sorted by frequency needs no .fac)
 *   <lang>-<code>-frequser.fac       learned count of word i at byte 4*i, kept at the trained
 *                                    file's length; zero-filled = nothing learned; created and
 *                                    extended with zeros when needed
 *   <lang>-custom.vic                words the user added (updateWord with enforceLearn), one a line
 *   <lang>-custom-frequser.fac       learned count of custom word i at byte 4*i
 *   <lang>-custom-freqtrained.fac    optional further count of custom word i (left by the v1 update)
 *   <lang>-<code>-btrainedprime.fac  optional trained word pairs, text lines first<TAB>second<TAB>count
 *   <lang>-<code>-bfrequser.fac      learned word pairs, same text; one "first<TAB>second<TAB>1" line
 *                                    is appended per learned pair, repeated pairs add up, and the
 *                                    file is rewritten compact now and then
 *   <code>.kmp                       optional neighbours for single-code key presses (hardware
 *                                    keys): lines <variant><TAB><key><TAB><neighbour chars>;
 *                                    setKeyMapValue picks the variant (default 0)
 *   shortcuts.atr                    word shortcuts: short<TAB>long a line; backslash, TAB and
 *                                    newline inside are written \\ \t \n
 * startTransfer writes into its output folder, each only when it has lines:
 *   <lang>-freq.dif                  word<TAB>learned count (dictionary words only)
 *   <lang>-pairs.dif                 first<TAB>second<TAB>learned count (pairs of dictionary words)
 * Custom words never go into a .dif file.
 *
 * Words are compared in code points: Latin, Greek and Cyrillic letters lower-cased, Hangul
 * syllables split into compatibility jamo with compound jamo expanded (the form the IME sends and
 * composes back). Key presses: code point (lower case), pressed key first, then its neighbours; an
 * isSWYPE flag of false marks a key the gesture only passed over, which may be skipped.
 */
#define _POSIX_C_SOURCE 200809L

#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>

#define NONE 0xffffffffu
#define INF 1000000
#define MAX_WORD 48                       /* code points in a word */
#define MAX_KEYS 64                       /* key presses in the current word */
#define MAX_ADJ 16                        /* codes per key press */
#define MAX_SUGG 16                       /* suggestions returned */
#define MAX_HIST 1024                     /* code points of history kept (the tail) */
#define MAX_JSTR 65536                    /* UTF-16 units read from a Java string */
#define MAX_FILE (64u * 1024u * 1024u)    /* bytes read from one file */
#define MAX_LINES 2000000u                /* lines of one word list */
#define MAX_CUSTOM 200000u                /* custom word lines */
#define MAX_PAIRS 4000000u                /* word pairs in memory */
#define MAX_KMP 4096
#define MAX_CTX 64
#define MAX_ATR 10000
#define MAX_ATR_CP 2048
#define PATH_CAP 4096
#define NAME_CAP 256
#define COUNT_MAX 0x7fffffffu

/* ------------------------------------------------------------------ text and code points */

static uint32_t sat_add(uint32_t a, uint32_t b)
{
	return (a > COUNT_MAX - (b > COUNT_MAX ? COUNT_MAX : b)) ? COUNT_MAX : a + b;
}

/* One code point from UTF-8; invalid bytes give U+FFFD. */
static uint32_t utf8_next(const unsigned char *s, size_t n, size_t *i)
{
	unsigned c = s[*i];
	int need, k;
	uint32_t v;
	if (c < 0x80) {
		(*i)++;
		return c;
	}
	if (c >= 0xC2 && c <= 0xDF) {
		need = 1;
		v = c & 0x1F;
	} else if (c >= 0xE0 && c <= 0xEF) {
		need = 2;
		v = c & 0x0F;
	} else if (c >= 0xF0 && c <= 0xF4) {
		need = 3;
		v = c & 0x07;
	} else {
		(*i)++;
		return 0xFFFD;
	}
	if (*i + (size_t)need >= n) {
		(*i)++;
		return 0xFFFD;
	}
	for (k = 1; k <= need; k++) {
		unsigned b = s[*i + (size_t)k];
		if ((b & 0xC0) != 0x80) {
			(*i)++;
			return 0xFFFD;
		}
		v = (v << 6) | (b & 0x3F);
	}
	*i += (size_t)need + 1;
	if ((need == 2 && v < 0x800) || (need == 3 && (v < 0x10000 || v > 0x10FFFF)) || (v >= 0xD800 && v <= 0xDFFF))
		return 0xFFFD;
	return v;
}

/* Decodes n bytes; returns the number of code points, or -1 when more than cap. */
static int utf8_decode(const char *s, size_t n, uint32_t *out, int cap)
{
	size_t i = 0;
	int k = 0;
	while (i < n) {
		uint32_t c = utf8_next((const unsigned char *)s, n, &i);
		if (k >= cap)
			return -1;
		out[k++] = c;
	}
	return k;
}

static int utf8_encode1(uint32_t c, char *o)
{
	if (c > 0x10FFFF || (c >= 0xD800 && c <= 0xDFFF))
		c = 0xFFFD;
	if (c < 0x80) {
		o[0] = (char)c;
		return 1;
	}
	if (c < 0x800) {
		o[0] = (char)(0xC0 | (c >> 6));
		o[1] = (char)(0x80 | (c & 0x3F));
		return 2;
	}
	if (c < 0x10000) {
		o[0] = (char)(0xE0 | (c >> 12));
		o[1] = (char)(0x80 | ((c >> 6) & 0x3F));
		o[2] = (char)(0x80 | (c & 0x3F));
		return 3;
	}
	o[0] = (char)(0xF0 | (c >> 18));
	o[1] = (char)(0x80 | ((c >> 12) & 0x3F));
	o[2] = (char)(0x80 | ((c >> 6) & 0x3F));
	o[3] = (char)(0x80 | (c & 0x3F));
	return 4;
}

/* Encodes into out (NUL-terminated); returns 0 when it does not fit. */
static int utf8_encode(const uint32_t *c, int n, char *out, size_t cap)
{
	size_t k = 0;
	int i;
	char tmp[4];
	for (i = 0; i < n; i++) {
		int m = utf8_encode1(c[i], tmp);
		if (k + (size_t)m + 1 > cap)
			return 0;
		memcpy(out + k, tmp, (size_t)m);
		k += (size_t)m;
	}
	if (cap == 0)
		return 0;
	out[k] = 0;
	return 1;
}

static uint32_t lower_cp(uint32_t c)
{
	if (c >= 'A' && c <= 'Z')
		return c + 32;
	if (c < 0xC0)
		return c;
	if (c <= 0xDE)
		return c == 0xD7 ? c : c + 32;
	if (c >= 0x100 && c <= 0x17F) {
		if (c == 0x130)
			return 'i';
		if (c == 0x178)
			return 0xFF;
		if ((c <= 0x137 || (c >= 0x14A && c <= 0x177)) && !(c & 1))
			return c + 1;
		if (((c >= 0x139 && c <= 0x148) || (c >= 0x179 && c <= 0x17E)) && (c & 1))
			return c + 1;
		return c;
	}
	if (c >= 0x386 && c <= 0x3AB) {
		if (c == 0x386)
			return 0x3AC;
		if (c >= 0x388 && c <= 0x38A)
			return c + 37;
		if (c == 0x38C)
			return 0x3CC;
		if (c == 0x38E || c == 0x38F)
			return c + 63;
		if (c >= 0x391 && c != 0x3A2)
			return c + 32;
		return c;
	}
	if (c >= 0x400 && c <= 0x40F)
		return c + 80;
	if (c >= 0x410 && c <= 0x42F)
		return c + 32;
	if (((c >= 0x460 && c <= 0x481) || (c >= 0x48A && c <= 0x4BF) || (c >= 0x4D0 && c <= 0x4FF)) && !(c & 1))
		return c + 1;
	return c;
}

/* Base letter of a lower-case Latin letter with a mark, for accent-tolerant matching. */
static const char fold_e0[] = "aaaaaaaceeeeiiiidnooooo.ouuuuy.y";
static const char fold_100[] =
	"aaaaaaccccccccddddeeeeeeeeeegggggggghhhhiiiiiiiiiiiijjkkkllllllllll"
	"nnnnnnnnnoooooooorrrrrrssssssssttttttuuuuuuuuuuuuwwyyyzzzzzzs";
typedef char fold_e0_size[(sizeof(fold_e0) == 33) ? 1 : -1];
typedef char fold_100_size[(sizeof(fold_100) == 129) ? 1 : -1];

static uint32_t fold_cp(uint32_t c)
{
	char f = 0;
	if (c >= 0xE0 && c <= 0xFF)
		f = fold_e0[c - 0xE0];
	else if (c >= 0x100 && c <= 0x17F)
		f = fold_100[c - 0x100];
	return (f && f != '.') ? (uint32_t)(unsigned char)f : c;
}

static int is_space_cp(uint32_t c)
{
	return c <= 0x20 || c == 0x85 || c == 0xA0 || c == 0x1680 || (c >= 0x2000 && c <= 0x200A)
		|| c == 0x2028 || c == 0x2029 || c == 0x202F || c == 0x205F || c == 0x3000;
}

/* The IME's word separators (res word_separators) plus white space and private use. */
static int is_word_cp(uint32_t c)
{
	if (is_space_cp(c) || c == 0x7F || c == 0xFFFD || c == 0xFEFF)
		return 0;
	if (c < 0x80)
		return strchr(".,;:!?()[]*&@{}/<>_+=|\"", (int)c) == NULL;
	if (c == 0xA1 || c == 0xBF)
		return 0;
	if ((c >= 0xE000 && c <= 0xF8FF) || c >= 0xF0000)
		return 0;
	return 1;
}

/* Hangul syllable -> compatibility jamo (as KoreanJamo.toLowerJamo), compounds expanded. */
static const uint16_t cho_jamo[19] = {
	0x3131, 0x3132, 0x3134, 0x3137, 0x3138, 0x3139, 0x3141, 0x3142, 0x3143, 0x3145,
	0x3146, 0x3147, 0x3148, 0x3149, 0x314A, 0x314B, 0x314C, 0x314D, 0x314E };
static const uint16_t jong_jamo[28] = {
	0, 0x3131, 0x3132, 0x3133, 0x3134, 0x3135, 0x3136, 0x3137, 0x3139, 0x313A, 0x313B, 0x313C,
	0x313D, 0x313E, 0x313F, 0x3140, 0x3141, 0x3142, 0x3144, 0x3145, 0x3146, 0x3147, 0x3148,
	0x314A, 0x314B, 0x314C, 0x314D, 0x314E };
static const uint16_t compound_jamo[][3] = {
	{ 0x3133, 0x3131, 0x3145 }, { 0x3135, 0x3134, 0x3148 }, { 0x3136, 0x3134, 0x314E },
	{ 0x313A, 0x3139, 0x3131 }, { 0x313B, 0x3139, 0x3141 }, { 0x313C, 0x3139, 0x3142 },
	{ 0x313D, 0x3139, 0x3145 }, { 0x313E, 0x3139, 0x314C }, { 0x313F, 0x3139, 0x314D },
	{ 0x3140, 0x3139, 0x314E }, { 0x3144, 0x3142, 0x3145 }, { 0x3158, 0x3157, 0x314F },
	{ 0x3159, 0x3157, 0x3150 }, { 0x315A, 0x3157, 0x3153 }, { 0x315D, 0x315C, 0x3153 },
	{ 0x315E, 0x315C, 0x3154 }, { 0x315F, 0x315C, 0x3163 }, { 0x3162, 0x3161, 0x3163 } };

static int put_jamo(uint32_t j, uint32_t *out, int k, int cap)
{
	size_t i;
	for (i = 0; i < sizeof(compound_jamo) / sizeof(compound_jamo[0]); i++) {
		if (compound_jamo[i][0] == j) {
			if (k + 2 > cap)
				return -1;
			out[k] = compound_jamo[i][1];
			out[k + 1] = compound_jamo[i][2];
			return k + 2;
		}
	}
	if (k + 1 > cap)
		return -1;
	out[k] = j;
	return k + 1;
}

/* Lower case + jamo form; returns the length, or -1 when more than cap. */
static int normalize(const uint32_t *in, int n, uint32_t *out, int cap)
{
	int i, k = 0;
	for (i = 0; i < n && k >= 0; i++) {
		uint32_t c = in[i];
		if (c >= 0xAC00 && c <= 0xD7A3) {
			uint32_t t = c - 0xAC00;
			k = put_jamo(cho_jamo[t / 588], out, k, cap);
			if (k >= 0)
				k = put_jamo(0x314F + (t % 588) / 28, out, k, cap);
			if (k >= 0 && t % 28)
				k = put_jamo(jong_jamo[t % 28], out, k, cap);
		} else if (c >= 0x3131 && c <= 0x318E) {
			k = put_jamo(c, out, k, cap);
		} else {
			if (k >= cap)
				return -1;
			out[k++] = lower_cp(c);
		}
	}
	return k;
}

/* A word from UTF-8 (trimmed): normalised length, or 0 when empty, too long or not all word chars. */
static int word_from_utf8(const char *s, size_t n, uint32_t *w)
{
	uint32_t raw[MAX_WORD * 2];
	int k, i;
	while (n > 0 && (s[0] == ' ' || s[0] == '\t'))
		s++, n--;
	while (n > 0 && (s[n - 1] == ' ' || s[n - 1] == '\t'))
		n--;
	if (n == 0 || n > MAX_WORD * 4)
		return 0;
	if (n >= 3 && (unsigned char)s[0] == 0xEF && (unsigned char)s[1] == 0xBB && (unsigned char)s[2] == 0xBF)
		s += 3, n -= 3;
	k = utf8_decode(s, n, raw, MAX_WORD * 2);
	if (k <= 0)
		return 0;
	k = normalize(raw, k, w, MAX_WORD);
	if (k <= 0)
		return 0;
	for (i = 0; i < k; i++)
		if (!is_word_cp(w[i]))
			return 0;
	return k;
}

/* A word worth adding: not only digits and signs. */
static int learnable(const uint32_t *w, int n)
{
	int i;
	for (i = 0; i < n; i++)
		if (w[i] >= 0x80 || (w[i] >= 'a' && w[i] <= 'z'))
			return 1;
	return 0;
}

/* ------------------------------------------------------------------ files */

static int is_dir(const char *p)
{
	struct stat st;
	return stat(p, &st) == 0 && S_ISDIR(st.st_mode);
}

/* Whole file (at most MAX_FILE bytes), NUL-terminated; NULL when missing. */
static char *read_file(const char *path, size_t *len)
{
	FILE *f = fopen(path, "rb");
	size_t cap = 65536, n = 0;
	char *p;
	if (!f)
		return NULL;
	p = (char *)malloc(cap + 1);
	if (!p) {
		fclose(f);
		return NULL;
	}
	for (;;) {
		size_t r;
		if (n == cap) {
			size_t nc = cap * 2;
			char *q;
			if (cap >= MAX_FILE)
				break;
			if (nc > MAX_FILE)
				nc = MAX_FILE;
			q = (char *)realloc(p, nc + 1);
			if (!q) {
				free(p);
				fclose(f);
				return NULL;
			}
			p = q;
			cap = nc;
		}
		r = fread(p + n, 1, cap - n, f);
		if (r == 0)
			break;
		n += r;
	}
	fclose(f);
	p[n] = 0;
	*len = n;
	return p;
}

static int next_line(const char *buf, size_t len, size_t *pos, const char **ls, size_t *ll)
{
	size_t st = *pos, e, l;
	const char *nl;
	if (st >= len)
		return 0;
	nl = (const char *)memchr(buf + st, '\n', len - st);
	e = nl ? (size_t)(nl - buf) : len;
	*pos = nl ? e + 1 : len;
	l = e - st;
	if (l && buf[st + l - 1] == '\r')
		l--;
	*ls = buf + st;
	*ll = l;
	return 1;
}

/* Big-endian 32-bit numbers of a .fac file into a[0..n); missing entries are 0. Returns 1 if read. */
static int read_fac(const char *path, uint32_t *a, uint32_t n, long *fileLen)
{
	FILE *f = fopen(path, "rb");
	unsigned char b[4096];
	uint32_t i = 0;
	long total = 0;
	if (fileLen)
		*fileLen = 0;
	if (!f)
		return 0;
	for (;;) {
		size_t r = fread(b, 1, sizeof b, f), k;
		if (r == 0)
			break;
		for (k = 0; k + 4 <= r && i < n; k += 4, i++)
			a[i] = ((uint32_t)b[k] << 24) | ((uint32_t)b[k + 1] << 16) | ((uint32_t)b[k + 2] << 8) | b[k + 3];
		total += (long)r;
		if (r % 4)
			break;
	}
	fclose(f);
	if (fileLen)
		*fileLen = total;
	return 1;
}

static long file_len(const char *p)
{
	struct stat st;
	return stat(p, &st) == 0 ? (long)st.st_size : -1;
}

/* Writes value at entry index of a .fac file, first extending it with zeros to minEntries. */
static int write_fac_entry(const char *path, uint32_t index, uint32_t value, uint32_t minEntries)
{
	static const unsigned char zero[1024];
	unsigned char b[4];
	long size = 0, need;
	int ok;
	FILE *f = fopen(path, "r+b");
	if (!f)
		f = fopen(path, "w+b");
	if (!f)
		return 0;
	if (minEntries < index + 1)
		minEntries = index + 1;
	need = 4L * (long)minEntries;
	ok = fseek(f, 0, SEEK_END) == 0 && (size = ftell(f)) >= 0;
	if (ok && size < need) {
		long left = need - size;
		while (ok && left > 0) {
			size_t w = left > (long)sizeof zero ? sizeof zero : (size_t)left;
			ok = fwrite(zero, 1, w, f) == w;
			left -= (long)w;
		}
	}
	b[0] = (unsigned char)(value >> 24);
	b[1] = (unsigned char)(value >> 16);
	b[2] = (unsigned char)(value >> 8);
	b[3] = (unsigned char)value;
	if (ok)
		ok = fseek(f, 4L * (long)index, SEEK_SET) == 0 && fwrite(b, 1, 4, f) == 4;
	if (fclose(f) != 0)
		ok = 0;
	return ok;
}

/* Writes a whole file through a temporary file and rename. */
static int write_file_atomic(const char *path, const char *data, size_t n)
{
	char tmp[PATH_CAP];
	FILE *f;
	int ok;
	if (snprintf(tmp, sizeof tmp, "%s.tmp", path) >= (int)sizeof tmp)
		return 0;
	f = fopen(tmp, "wb");
	if (!f)
		return 0;
	ok = (n == 0 || fwrite(data, 1, n, f) == n);
	if (fclose(f) != 0)
		ok = 0;
	if (ok && rename(tmp, path) != 0)
		ok = 0;
	if (!ok)
		remove(tmp);
	return ok;
}

typedef struct {
	char *p;
	size_t n, cap;
	int err;
} Buf;

static void buf_put(Buf *b, const void *d, size_t n)
{
	if (b->err)
		return;
	if (b->n + n + 1 > b->cap) {
		size_t nc = b->cap ? b->cap : 4096;
		char *q;
		while (nc < b->n + n + 1)
			nc *= 2;
		q = (char *)realloc(b->p, nc);
		if (!q) {
			b->err = 1;
			return;
		}
		b->p = q;
		b->cap = nc;
	}
	memcpy(b->p + b->n, d, n);
	b->n += n;
	b->p[b->n] = 0;
}

static void buf_cps(Buf *b, const uint32_t *c, int n)
{
	char t[4];
	int i;
	for (i = 0; i < n; i++)
		buf_put(b, t, (size_t)utf8_encode1(c[i], t));
}

static void buf_u32(Buf *b, uint32_t v)
{
	char t[16];
	int k = snprintf(t, sizeof t, "%lu", (unsigned long)v);
	buf_put(b, t, (size_t)k);
}

static void buf_fac(Buf *b, uint32_t v)
{
	unsigned char t[4];
	t[0] = (unsigned char)(v >> 24);
	t[1] = (unsigned char)(v >> 16);
	t[2] = (unsigned char)(v >> 8);
	t[3] = (unsigned char)v;
	buf_put(b, t, 4);
}

static uint32_t parse_count(const char *s, size_t n)
{
	uint32_t v = 0;
	size_t i;
	int any = 0;
	for (i = 0; i < n && s[i] >= '0' && s[i] <= '9'; i++) {
		any = 1;
		v = (v > (COUNT_MAX - 9) / 10) ? COUNT_MAX : v * 10 + (uint32_t)(s[i] - '0');
	}
	return any ? v : 1;
}

/* ------------------------------------------------------------------ lexicon */

typedef struct {
	uint32_t n, cap;          /* entries */
	uint32_t ndict;           /* [0,ndict) dictionary lines, [ndict,n) custom lines */
	uint32_t *off;            /* start in cp */
	uint8_t *len;             /* 0: the line holds no word */
	uint32_t *trained, *user;
	uint32_t *cp;
	size_t ncp, capcp;
	uint32_t *ht;             /* open addressing, entry index + 1, 0 = empty */
	uint32_t htmask, nwords;
} Lex;

static void lex_free(Lex *x)
{
	free(x->off);
	free(x->len);
	free(x->trained);
	free(x->user);
	free(x->cp);
	free(x->ht);
	memset(x, 0, sizeof *x);
}

static uint32_t hash_cps(const uint32_t *c, int n)
{
	uint32_t h = 2166136261u;
	int i;
	for (i = 0; i < n; i++) {
		h ^= c[i];
		h *= 16777619u;
	}
	return h;
}

static const uint32_t *lex_word(const Lex *x, uint32_t i, int *n)
{
	*n = x->len[i];
	return x->cp + x->off[i];
}

static uint32_t lex_find(const Lex *x, const uint32_t *w, int n)
{
	uint32_t h, s;
	if (!x->ht || n <= 0)
		return NONE;
	h = hash_cps(w, n);
	for (s = h & x->htmask;; s = (s + 1) & x->htmask) {
		uint32_t e = x->ht[s];
		if (!e)
			return NONE;
		e--;
		if (x->len[e] == n && memcmp(x->cp + x->off[e], w, (size_t)n * sizeof(uint32_t)) == 0)
			return e;
	}
}

static void ht_put(Lex *x, uint32_t e)
{
	uint32_t s = hash_cps(x->cp + x->off[e], x->len[e]) & x->htmask;
	while (x->ht[s])
		s = (s + 1) & x->htmask;
	x->ht[s] = e + 1;
}

static int lex_rehash(Lex *x, uint32_t words)
{
	uint32_t size = 1024, i;
	uint32_t *ht;
	while (size < words * 2 + 2)
		size *= 2;
	ht = (uint32_t *)calloc(size, sizeof(uint32_t));
	if (!ht)
		return 0;
	free(x->ht);
	x->ht = ht;
	x->htmask = size - 1;
	for (i = 0; i < x->n; i++)
		if (x->len[i])
			ht_put(x, i);
	return 1;
}

/* Adds an entry (n == 0: a line without a word). Returns 0 when out of memory. */
static int lex_push(Lex *x, const uint32_t *w, int n, uint32_t trained)
{
	if (x->n == x->cap) {
		uint32_t nc = x->cap ? x->cap * 2 : 1024;
		void *a = realloc(x->off, nc * sizeof(uint32_t));
		if (!a)
			return 0;
		x->off = (uint32_t *)a;
		if (!(a = realloc(x->len, nc)))
			return 0;
		x->len = (uint8_t *)a;
		if (!(a = realloc(x->trained, nc * sizeof(uint32_t))))
			return 0;
		x->trained = (uint32_t *)a;
		if (!(a = realloc(x->user, nc * sizeof(uint32_t))))
			return 0;
		x->user = (uint32_t *)a;
		x->cap = nc;
	}
	if (x->ncp + (size_t)n > x->capcp) {
		size_t nc = x->capcp ? x->capcp * 2 : 8192;
		uint32_t *a;
		while (nc < x->ncp + (size_t)n)
			nc *= 2;
		a = (uint32_t *)realloc(x->cp, nc * sizeof(uint32_t));
		if (!a)
			return 0;
		x->cp = a;
		x->capcp = nc;
	}
	if (n > 0 && (x->nwords + 1) * 2 > x->htmask && !lex_rehash(x, x->nwords + 1 + x->nwords / 2))
		return 0;
	x->off[x->n] = (uint32_t)x->ncp;
	x->len[x->n] = (uint8_t)n;
	x->trained[x->n] = trained;
	x->user[x->n] = 0;
	if (n > 0) {
		memcpy(x->cp + x->ncp, w, (size_t)n * sizeof(uint32_t));
		x->ncp += (size_t)n;
		x->nwords++;
		ht_put(x, x->n);
	}
	x->n++;
	return 1;
}

/* One entry per line; a repeated word keeps its line but no word. Returns the number of lines. */
static uint32_t lex_add_text(Lex *x, const char *buf, size_t len, uint32_t limit)
{
	size_t pos = 0, ll;
	const char *ls;
	uint32_t lines = 0, w[MAX_WORD];
	while (lines < limit && next_line(buf, len, &pos, &ls, &ll)) {
		int k = word_from_utf8(ls, ll, w);
		if (k > 0 && lex_find(x, w, k) != NONE)
			k = 0;
		if (!lex_push(x, w, k, 0))
			break;
		lines++;
	}
	return lines;
}

/* ------------------------------------------------------------------ word pairs */

typedef struct {
	uint32_t a, b, trained, user;
} Pair;

typedef struct {
	Pair *s;
	uint32_t mask, count;
} PairMap;

static uint32_t pair_hash(uint32_t a, uint32_t b)
{
	return (a * 2654435761u) ^ (b * 2246822519u) ^ (b >> 13);
}

static Pair *pair_get(PairMap *m, uint32_t a, uint32_t b, int create)
{
	uint32_t s;
	if (m->s) {
		for (s = pair_hash(a, b) & m->mask;; s = (s + 1) & m->mask) {
			if (m->s[s].a == NONE)
				break;
			if (m->s[s].a == a && m->s[s].b == b)
				return &m->s[s];
		}
	}
	if (!create || m->count >= MAX_PAIRS)
		return NULL;
	if (!m->s || (m->count + 1) * 10 > (m->mask + 1) * 7) {
		uint32_t size = m->s ? (m->mask + 1) * 2 : 1024, i;
		Pair *ns = (Pair *)malloc(size * sizeof(Pair));
		if (!ns)
			return NULL;
		for (i = 0; i < size; i++)
			ns[i].a = NONE;
		if (m->s) {
			for (i = 0; i <= m->mask; i++) {
				if (m->s[i].a != NONE) {
					uint32_t t = pair_hash(m->s[i].a, m->s[i].b) & (size - 1);
					while (ns[t].a != NONE)
						t = (t + 1) & (size - 1);
					ns[t] = m->s[i];
				}
			}
			free(m->s);
		}
		m->s = ns;
		m->mask = size - 1;
	}
	for (s = pair_hash(a, b) & m->mask; m->s[s].a != NONE; s = (s + 1) & m->mask)
		;
	m->s[s].a = a;
	m->s[s].b = b;
	m->s[s].trained = 0;
	m->s[s].user = 0;
	m->count++;
	return &m->s[s];
}

/* ------------------------------------------------------------------ a language's data */

typedef struct {
	int variant;
	uint32_t key;
	uint32_t nb[MAX_ADJ - 1];
	int n;
} Kmp;

typedef struct {
	char folder[PATH_CAP];    /* ends with '/' */
	char lang[NAME_CAP];
	char code[NAME_CAP];
	Lex lex;
	PairMap pairs;
	uint32_t pairLines;       /* lines in the learned pair file */
	uint32_t pairUser;        /* pairs with a learned count */
	Kmp *kmp;
	int nkmp;
	int hasWords;
	uint32_t userEntries;     /* entries the learned .fac keeps: the trained file's, at least the dictionary's */
} Lang;

static void lang_free(Lang *d)
{
	lex_free(&d->lex);
	free(d->pairs.s);
	free(d->kmp);
	memset(d, 0, sizeof *d);
}

static int lang_path(const Lang *d, char *out, const char *a, const char *b)
{
	return snprintf(out, PATH_CAP, "%s%s%s", d->folder, a, b) < PATH_CAP;
}

static int lang_file(const Lang *d, char *out, const char *suffix)
{
	return snprintf(out, PATH_CAP, "%s%s-%s%s", d->folder, d->lang, d->code, suffix) < PATH_CAP;
}

static void load_pairs(Lang *d, const char *path, int user)
{
	size_t len, pos = 0, ll;
	const char *ls;
	char *buf = read_file(path, &len);
	uint32_t w1[MAX_WORD], w2[MAX_WORD];
	if (!buf)
		return;
	while (next_line(buf, len, &pos, &ls, &ll)) {
		const char *t1 = (const char *)memchr(ls, '\t', ll), *t2;
		size_t rest;
		int n1, n2;
		uint32_t a, b;
		Pair *p;
		if (!t1)
			continue;
		if (user)
			d->pairLines++;
		rest = ll - (size_t)(t1 + 1 - ls);
		t2 = (const char *)memchr(t1 + 1, '\t', rest);
		n1 = word_from_utf8(ls, (size_t)(t1 - ls), w1);
		n2 = word_from_utf8(t1 + 1, t2 ? (size_t)(t2 - t1 - 1) : rest, w2);
		if (n1 <= 0 || n2 <= 0)
			continue;
		a = lex_find(&d->lex, w1, n1);
		b = lex_find(&d->lex, w2, n2);
		if (a == NONE || b == NONE || !(p = pair_get(&d->pairs, a, b, 1)))
			continue;
		if (user) {
			if (!p->user)
				d->pairUser++;
			p->user = sat_add(p->user, parse_count(t2 ? t2 + 1 : "", t2 ? ll - (size_t)(t2 + 1 - ls) : 0));
		} else {
			p->trained = sat_add(p->trained, parse_count(t2 ? t2 + 1 : "", t2 ? ll - (size_t)(t2 + 1 - ls) : 0));
		}
	}
	free(buf);
}

static void load_kmp(Lang *d, const char *path)
{
	size_t len, pos = 0, ll;
	const char *ls;
	char *buf = read_file(path, &len);
	uint32_t c[MAX_ADJ * 2];
	if (!buf)
		return;
	d->kmp = (Kmp *)calloc(MAX_KMP, sizeof(Kmp));
	while (d->kmp && d->nkmp < MAX_KMP && next_line(buf, len, &pos, &ls, &ll)) {
		const char *t1 = (const char *)memchr(ls, '\t', ll), *t2;
		Kmp *k = &d->kmp[d->nkmp];
		int n, i;
		if (!t1 || !(t2 = (const char *)memchr(t1 + 1, '\t', ll - (size_t)(t1 + 1 - ls))))
			continue;
		k->variant = atoi(ls);
		n = utf8_decode(t1 + 1, (size_t)(t2 - t1 - 1), c, 1);
		if (n != 1)
			continue;
		k->key = lower_cp(c[0]);
		n = utf8_decode(t2 + 1, ll - (size_t)(t2 + 1 - ls), c, MAX_ADJ * 2);
		for (i = 0, k->n = 0; i < n && k->n < MAX_ADJ - 1; i++)
			if (!is_space_cp(c[i]))
				k->nb[k->n++] = lower_cp(c[i]);
		d->nkmp++;
	}
	free(buf);
}

/* Reads the dictionary, frequencies, custom words, pairs and key map of folder (ends with '/'). */
static int lang_load(Lang *d, const char *folder, const char *lang, const char *code)
{
	char p[PATH_CAP];
	char *buf;
	size_t len;
	uint32_t i, nc;
	memset(d, 0, sizeof *d);
	if (strlen(folder) >= PATH_CAP || strlen(lang) >= NAME_CAP || strlen(code) >= NAME_CAP)
		return 0;
	strcpy(d->folder, folder);
	strcpy(d->lang, lang);
	strcpy(d->code, code);

	buf = NULL;
	if (code[0] && lang_path(d, p, code, ".vic"))
		buf = read_file(p, &len);
	if (!buf && lang_path(d, p, lang, ".vic"))
		buf = read_file(p, &len);
	if (buf) {
		lex_add_text(&d->lex, buf, len, MAX_LINES);
		free(buf);
	}
	d->lex.ndict = d->lex.n;
	if (d->lex.ndict) {
		long tl = 0;
		if (!(lang_file(d, p, "-freqtrained.fac") && read_fac(p, d->lex.trained, d->lex.ndict, &tl)))
			for (i = 0; i < d->lex.ndict; i++)
				d->lex.trained[i] = d->lex.ndict - i;
		d->userEntries = (tl / 4 > (long)d->lex.ndict && tl / 4 <= (long)MAX_LINES) ? (uint32_t)(tl / 4) : d->lex.ndict;
		if (lang_file(d, p, "-frequser.fac"))
			read_fac(p, d->lex.user, d->lex.ndict, NULL);
	}

	if (lang_path(d, p, lang, "-custom.vic") && (buf = read_file(p, &len)) != NULL) {
		lex_add_text(&d->lex, buf, len, MAX_CUSTOM);
		free(buf);
		nc = d->lex.n - d->lex.ndict;
		if (nc) {
			uint32_t *t = (uint32_t *)calloc(nc, sizeof(uint32_t));
			if (t && lang_path(d, p, lang, "-custom-freqtrained.fac") && read_fac(p, t, nc, NULL))
				for (i = 0; i < nc; i++)
					d->lex.trained[d->lex.ndict + i] = t[i];
			free(t);
			if (lang_path(d, p, lang, "-custom-frequser.fac"))
				read_fac(p, d->lex.user + d->lex.ndict, nc, NULL);
		}
	}
	d->hasWords = d->lex.nwords > 0;

	if (lang_file(d, p, "-btrainedprime.fac"))
		load_pairs(d, p, 0);
	if (lang_file(d, p, "-bfrequser.fac"))
		load_pairs(d, p, 1);
	if (code[0] && lang_path(d, p, code, ".kmp"))
		load_kmp(d, p);
	return d->hasWords;
}

/* The language code from <lang>.ini, else from the names of the .fac or .vic files. */
static int resolve_code(const char *folder, const char *lang, char *code)
{
	char p[PATH_CAP];
	char *buf;
	size_t len, pos = 0, ll, ln = strlen(lang);
	const char *ls;
	DIR *dir;
	struct dirent *de;
	code[0] = 0;
	if (snprintf(p, sizeof p, "%s%s.ini", folder, lang) < (int)sizeof p && (buf = read_file(p, &len)) != NULL) {
		while (!code[0] && next_line(buf, len, &pos, &ls, &ll)) {
			if (ll > 9 && memcmp(ls, "Language=", 9) == 0) {
				size_t k = 9;
				while (k < ll && ls[k] != ';' && ls[k] != '=' && k - 9 < NAME_CAP - 1)
					k++;
				memcpy(code, ls + 9, k - 9);
				code[k - 9] = 0;
				while (code[0] && (code[strlen(code) - 1] == ' ' || code[strlen(code) - 1] == '\t'))
					code[strlen(code) - 1] = 0;
			}
		}
		free(buf);
		if (code[0])
			return 1;
	}
	dir = opendir(folder);
	if (!dir)
		return 0;
	while (!code[0] && (de = readdir(dir)) != NULL) {
		const char *nm = de->d_name;
		size_t n = strlen(nm);
		if (n > ln + 17 && strncmp(nm, lang, ln) == 0 && nm[ln] == '-') {
			const char *sfx = n >= 16 ? nm + n - 16 : nm;
			if (strcmp(sfx, "-freqtrained.fac") == 0 && n - 16 - ln - 1 < NAME_CAP) {
				memcpy(code, nm + ln + 1, n - 16 - ln - 1);
				code[n - 16 - ln - 1] = 0;
			}
		}
	}
	closedir(dir);
	if (code[0] && !strchr(code, '-'))
		return 1;
	code[0] = 0;
	dir = opendir(folder);
	if (!dir)
		return 0;
	while (!code[0] && (de = readdir(dir)) != NULL) {
		const char *nm = de->d_name;
		size_t n = strlen(nm);
		if (n > 4 && n - 4 < NAME_CAP && strcmp(nm + n - 4, ".vic") == 0 && !strchr(nm, '-')) {
			memcpy(code, nm, n - 4);
			code[n - 4] = 0;
		}
	}
	closedir(dir);
	return code[0] != 0;
}

/* ------------------------------------------------------------------ Velocity.ini */

typedef struct {
	char name[NAME_CAP];
	char code[NAME_CAP];
} IniCtx;

typedef struct {
	char active[NAME_CAP];
	char location[PATH_CAP];
	int spell;
	IniCtx ctx[MAX_CTX];
	int nctx;
} Ini;

static void copy_field(char *dst, size_t cap, const char *s, size_t n)
{
	while (n > 0 && (*s == ' ' || *s == '\t'))
		s++, n--;
	while (n > 0 && (s[n - 1] == ' ' || s[n - 1] == '\t'))
		n--;
	if (n >= cap)
		n = cap - 1;
	memcpy(dst, s, n);
	dst[n] = 0;
}

static int ini_load(const char *path, Ini *ini)
{
	size_t len, pos = 0, ll;
	const char *ls;
	char *buf = read_file(path, &len);
	IniCtx *cur = NULL;
	memset(ini, 0, sizeof *ini);
	if (!buf)
		return 0;
	while (next_line(buf, len, &pos, &ls, &ll)) {
		const char *eq = (const char *)memchr(ls, '=', ll), *v, *e;
		size_t kn, vn;
		if (!eq)
			continue;
		kn = (size_t)(eq - ls);
		v = eq + 1;
		e = (const char *)memchr(v, '=', ll - kn - 1); /* as Java's split("=")[1] */
		vn = e ? (size_t)(e - v) : ll - kn - 1;
		if (kn == 13 && memcmp(ls, "ActiveContext", 13) == 0) {
			copy_field(ini->active, sizeof ini->active, v, vn);
		} else if (kn == 8 && memcmp(ls, "Location", 8) == 0) {
			copy_field(ini->location, sizeof ini->location - 1, v, vn);
		} else if (kn == 14 && memcmp(ls, "SpellCheckMode", 14) == 0) {
			char t[8];
			copy_field(t, sizeof t, v, vn);
			ini->spell = (t[0] == 't' || t[0] == 'T') && (t[1] == 'r' || t[1] == 'R')
				&& (t[2] == 'u' || t[2] == 'U') && (t[3] == 'e' || t[3] == 'E') && !t[4];
		} else if (kn == 4 && memcmp(ls, "Name", 4) == 0) {
			cur = ini->nctx < MAX_CTX ? &ini->ctx[ini->nctx++] : NULL;
			if (cur)
				copy_field(cur->name, sizeof cur->name, v, vn);
		} else if (kn == 8 && memcmp(ls, "Language", 8) == 0 && cur) {
			const char *sc = (const char *)memchr(v, ';', vn);
			copy_field(cur->code, sizeof cur->code, v, sc ? (size_t)(sc - v) : vn);
		}
	}
	free(buf);
	if (!ini->location[0]) {
		const char *sl = strrchr(path, '/');
		size_t n = sl ? (size_t)(sl - path) + 1 : 0;
		if (n < sizeof ini->location) {
			memcpy(ini->location, path, n);
			ini->location[n] = 0;
		}
	}
	if (ini->location[0] && ini->location[strlen(ini->location) - 1] != '/')
		strcat(ini->location, "/");
	return 1;
}

/* mode 0: lower case; 1: and no white space; 2: and no brackets. */
static void norm_key(const char *in, char *out, int mode)
{
	uint32_t c[NAME_CAP], o[NAME_CAP];
	int n = utf8_decode(in, strlen(in), c, NAME_CAP), i, k = 0;
	out[0] = 0;
	if (n < 0)
		return;
	for (i = 0; i < n; i++) {
		if (mode >= 1 && is_space_cp(c[i]))
			continue;
		if (mode >= 2 && (c[i] == '(' || c[i] == ')'))
			continue;
		o[k++] = lower_cp(c[i]);
	}
	if (!utf8_encode(o, k, out, NAME_CAP))
		out[0] = 0;
}

static const IniCtx *ini_find(const Ini *ini, const char *key)
{
	char a[NAME_CAP], b[NAME_CAP];
	int i, mode;
	for (mode = 1; mode <= 2; mode++) {
		norm_key(key, a, mode);
		if (!a[0])
			continue;
		for (i = 0; i < ini->nctx; i++) {
			norm_key(ini->ctx[i].name, b, mode);
			if (strcmp(a, b) == 0)
				return &ini->ctx[i];
		}
	}
	return NULL;
}

/* Folder of a context: Location + the first existing of the candidate names. */
static int find_folder(const Ini *ini, const char *key, const IniCtx *c, char *folder, char *lang)
{
	char cand[5][NAME_CAP];
	int i, n = 0;
	if (key && key[0])
		copy_field(cand[n++], NAME_CAP, key, strlen(key));
	if (c) {
		norm_key(c->name, cand[n++], 1);
		norm_key(c->name, cand[n++], 2);
		norm_key(c->name, cand[n++], 0);
		copy_field(cand[n++], NAME_CAP, c->name, strlen(c->name));
	}
	for (i = 0; i < n; i++) {
		if (!cand[i][0] || strchr(cand[i], '/') || strcmp(cand[i], ".") == 0 || strcmp(cand[i], "..") == 0)
			continue;
		if (snprintf(folder, PATH_CAP, "%s%s/", ini->location, cand[i]) >= PATH_CAP)
			continue;
		if (is_dir(folder)) {
			strcpy(lang, cand[i]);
			return 1;
		}
	}
	return 0;
}

/* ------------------------------------------------------------------ word shortcuts (ATR) */

typedef struct {
	uint32_t *s, *l;
	int ns, nl;
} Atr;

static struct {
	Atr *e;
	int n;
	char path[PATH_CAP];
} g_atr;
static pthread_mutex_t g_atr_lock = PTHREAD_MUTEX_INITIALIZER;

static void atr_free_list(Atr *e, int n)
{
	int i;
	for (i = 0; i < n; i++) {
		free(e[i].s);
		free(e[i].l);
	}
	free(e);
}

static uint32_t *dup_cps(const uint32_t *c, int n)
{
	uint32_t *p = (uint32_t *)malloc((size_t)(n ? n : 1) * sizeof(uint32_t));
	if (p && n)
		memcpy(p, c, (size_t)n * sizeof(uint32_t));
	return p;
}

/* Unescapes \\ \t \n \r in place (code points); returns the new length. */
static int atr_unescape(uint32_t *c, int n)
{
	int i, k = 0;
	for (i = 0; i < n; i++) {
		if (c[i] == '\\' && i + 1 < n) {
			uint32_t x = c[++i];
			c[k++] = x == 't' ? '\t' : x == 'n' ? '\n' : x == 'r' ? '\r' : x;
		} else {
			c[k++] = c[i];
		}
	}
	return k;
}

static Atr *atr_read(const char *path, int *count)
{
	size_t len, pos = 0, ll;
	const char *ls;
	char *buf = read_file(path, &len);
	Atr *e;
	uint32_t *c;
	*count = 0;
	if (!buf)
		return NULL;
	e = (Atr *)calloc(MAX_ATR, sizeof(Atr));
	c = (uint32_t *)malloc(sizeof(uint32_t) * MAX_ATR_CP * 2);
	while (e && c && *count < MAX_ATR && next_line(buf, len, &pos, &ls, &ll)) {
		int n = utf8_decode(ls, ll, c, MAX_ATR_CP * 2), i, t = -1;
		if (n <= 0)
			continue;
		if (*count == 0 && c[0] == 0xFEFF)
			memmove(c, c + 1, (size_t)--n * sizeof(uint32_t));
		for (i = 0; i < n && t < 0; i++) {
			if (c[i] == '\\')
				i++;
			else if (c[i] == '\t')
				t = i;
		}
		if (t <= 0)
			continue;
		e[*count].ns = atr_unescape(c, t);
		e[*count].nl = atr_unescape(c + t + 1, n - t - 1);
		e[*count].s = dup_cps(c, e[*count].ns);
		e[*count].l = dup_cps(c + t + 1, e[*count].nl);
		if (!e[*count].s || !e[*count].l || e[*count].ns > MAX_ATR_CP || e[*count].nl > MAX_ATR_CP) {
			free(e[*count].s);
			free(e[*count].l);
			continue;
		}
		(*count)++;
	}
	free(c);
	free(buf);
	return e;
}

static void buf_atr(Buf *b, const uint32_t *c, int n)
{
	int i;
	for (i = 0; i < n; i++) {
		if (c[i] == '\\')
			buf_put(b, "\\\\", 2);
		else if (c[i] == '\t')
			buf_put(b, "\\t", 2);
		else if (c[i] == '\n')
			buf_put(b, "\\n", 2);
		else if (c[i] == '\r')
			buf_put(b, "\\r", 2);
		else
			buf_cps(b, c + i, 1);
	}
}

/* Called with g_atr_lock held. */
static int atr_save(void)
{
	Buf b = { 0 };
	int i, ok;
	if (!g_atr.path[0])
		return 0;
	for (i = 0; i < g_atr.n; i++) {
		buf_atr(&b, g_atr.e[i].s, g_atr.e[i].ns);
		buf_put(&b, "\t", 1);
		buf_atr(&b, g_atr.e[i].l, g_atr.e[i].nl);
		buf_put(&b, "\n", 1);
	}
	ok = !b.err && write_file_atomic(g_atr.path, b.p ? b.p : "", b.n);
	free(b.p);
	return ok;
}

/* Replaces the store with the file of folder (ends with '/'); a missing file is an empty list. */
static int atr_load_folder(const char *folder)
{
	char path[PATH_CAP];
	Atr *e = NULL;
	int n = 0, ok = is_dir(folder);
	if (snprintf(path, sizeof path, "%s%sshortcuts.atr", folder,
			(folder[0] && folder[strlen(folder) - 1] == '/') ? "" : "/") >= (int)sizeof path)
		ok = 0;
	if (ok)
		e = atr_read(path, &n);
	pthread_mutex_lock(&g_atr_lock);
	atr_free_list(g_atr.e, g_atr.n);
	g_atr.e = NULL;
	g_atr.n = 0;
	g_atr.path[0] = 0;
	if (ok) {
		g_atr.e = e;
		g_atr.n = n;
		strcpy(g_atr.path, path);
	}
	pthread_mutex_unlock(&g_atr_lock);
	return ok;
}

static int cps_eq(const uint32_t *a, int na, const uint32_t *b, int nb, int icase)
{
	int i;
	if (na != nb)
		return 0;
	for (i = 0; i < na; i++)
		if (a[i] != b[i] && !(icase && lower_cp(a[i]) == lower_cp(b[i])))
			return 0;
	return 1;
}

/* ------------------------------------------------------------------ the engine */

typedef struct {
	uint32_t code[MAX_ADJ];
	int n;                    /* 0: a press that matches nothing */
	int flag;                 /* isSWYPE: false = passed over during a gesture */
} Key;

typedef struct {
	int score;
	uint32_t idx;
	int cost, full;
} Cand;

typedef struct {
	int started;              /* startVelocity ran */
	int loaded;               /* a language is open */
	char config[PATH_CAP];
	char key[NAME_CAP];
	Lang d;
	int spell, variant;
	Key keys[MAX_KEYS];
	int nkeys, total;         /* keys kept / keys pressed (may exceed MAX_KEYS) */
	uint32_t prev;            /* the word before the current one, or NONE */
	uint32_t sw[MAX_SUGG][MAX_WORD];
	int sl[MAX_SUGG], ns, ac;
	jweak owner;
} Engine;

static Engine g_eng;
static const uint32_t empty_cps[1];
static pthread_mutex_t g_eng_lock = PTHREAD_MUTEX_INITIALIZER;

/* 16 * log2(1 + x), integer */
static int lg(uint32_t x)
{
	uint64_t v = (uint64_t)x + 1;
	int e = 0;
	uint32_t frac;
	while ((v >> e) > 1)
		e++;
	frac = e >= 4 ? (uint32_t)((v >> (e - 4)) & 15) : (uint32_t)((v << (4 - e)) & 15);
	return e * 16 + (int)frac;
}

static void cand_add(Cand *top, int *nt, Cand c)
{
	int i = *nt;
	if (i == MAX_SUGG) {
		if (c.score <= top[MAX_SUGG - 1].score)
			return;
		i = MAX_SUGG - 1;
	} else {
		(*nt)++;
	}
	while (i > 0 && top[i - 1].score < c.score) {
		top[i] = top[i - 1];
		i--;
	}
	top[i] = c;
}

/* 0 exact, 1 same letter without its mark, 2 a neighbouring key, 3 any (spell check), else INF */
static int sub_cost(const Key *k, uint32_t c, int spell)
{
	int i;
	if (k->n == 0)
		return INF;
	if (c == k->code[0])
		return 0;
	if (fold_cp(c) == fold_cp(k->code[0]))
		return 1;
	for (i = 1; i < k->n; i++)
		if (k->code[i] == c)
			return 2;
	return spell ? 3 : INF;
}

static int tap_budget(int n)
{
	return n <= 1 ? 1 : n == 2 ? 2 : n == 3 ? 3 : n <= 5 ? 4 : n <= 7 ? 5 : 6;
}

/*
 * Cost of reading the key sequence as word w (or, when typing, as its start), or -1. Typing: key i
 * is letter i; with spell check also one letter more or less or two swapped (cost 3 each).
 * Gesture (a key with flag false): first and last key are the word's ends, passed-over keys may be
 * skipped and a doubled letter needs no key of its own.
 */
static int match_word(const Engine *e, const uint32_t *w, int m, int gesture, int *full)
{
	int D[MAX_KEYS + 1][MAX_WORD + 1];
	const Key *k = e->keys;
	int n = e->nkeys, spell = e->spell, i, j, band, budget, best;
	if (m <= 0)
		return -1;
	if (gesture) {
		if (sub_cost(&k[0], w[0], 0) > 2 || sub_cost(&k[n - 1], w[m - 1], 0) > 2)
			return -1;
		band = MAX_KEYS + MAX_WORD;
		budget = 6;
	} else {
		if (!spell && m < n)
			return -1;
		if (sub_cost(&k[0], w[0], 0) > 2 && !(spell && n >= 2 && m >= 2 && k[0].n && k[1].n
				&& w[0] == k[1].code[0] && w[1] == k[0].code[0]))
			return -1;
		band = spell ? 2 : 0;
		budget = tap_budget(n);
	}
#define LO(r) ((r) - band < 0 ? 0 : (r) - band)
#define HI(r) ((r) + band > m ? m : (r) + band)
#define IN(r, c) ((c) >= LO(r) && (c) <= HI(r))
	for (i = 0; i <= n; i++) {
		int lo = LO(i), hi = HI(i), rowmin = INF;
		if (lo > hi)
			return -1;
		for (j = lo; j <= hi; j++) {
			int v = (i == 0 && j == 0) ? 0 : INF, a, s;
			if (i > 0 && j > 0 && IN(i - 1, j - 1) && (a = D[i - 1][j - 1]) < INF
					&& (s = sub_cost(&k[i - 1], w[j - 1], spell)) < INF && a + s < v)
				v = a + s;
			if (i > 0 && IN(i - 1, j) && (a = D[i - 1][j]) < INF) {
				if (gesture)
					s = (i - 1 == 0 || i == n) ? INF : k[i - 1].flag ? 3 : 0;
				else
					s = spell ? 3 : INF;
				if (s < INF && a + s < v)
					v = a + s;
			}
			if (j > lo && (a = D[i][j - 1]) < INF) {
				s = (gesture && j >= 2 && w[j - 1] == w[j - 2]) ? 0 : spell ? 3 : INF;
				if (s < INF && a + s < v)
					v = a + s;
			}
			if (spell && i >= 2 && j >= 2 && IN(i - 2, j - 2) && k[i - 1].n && k[i - 2].n
					&& w[j - 1] != w[j - 2] && k[i - 1].code[0] == w[j - 2] && k[i - 2].code[0] == w[j - 1]
					&& (a = D[i - 2][j - 2]) < INF && a + 3 < v)
				v = a + 3;
			D[i][j] = v;
			if (v < rowmin)
				rowmin = v;
		}
		if (rowmin > budget)
			return -1;
	}
	if (gesture) {
		if (!IN(n, m))
			return -1;
		best = D[n][m];
		*full = 1;
	} else {
		best = INF;
		for (j = LO(n); j <= HI(n); j++)
			if (D[n][j] < best)
				best = D[n][j];
		*full = IN(n, m) && D[n][m] == best;
	}
#undef LO
#undef HI
#undef IN
	return best <= budget ? best : -1;
}

static void engine_clear_input(Engine *e)
{
	e->nkeys = 0;
	e->total = 0;
}

static void engine_close(Engine *e)
{
	lang_free(&e->d);
	e->loaded = 0;
	e->prev = NONE;
	e->ns = 0;
	e->ac = -1;
	engine_clear_input(e);
}

/* Opens the language named key (NULL: ActiveContext) from the ini. 1 opened, 0 not found. */
static int engine_open(Engine *e, const char *key, int *hasWords)
{
	Ini *ini = (Ini *)malloc(sizeof(Ini));
	const IniCtx *c;
	char folder[PATH_CAP], lang[NAME_CAP], code[NAME_CAP];
	Lang nd;
	int ok = 0;
	*hasWords = 0;
	if (!ini)
		return 0;
	if (ini_load(e->config, ini)) {
		if (!key) {
			e->spell = ini->spell;
			key = ini->active;
		}
		c = ini_find(ini, key);
		if (!c && !key[0] && ini->nctx > 0)
			c = &ini->ctx[0];
		if (find_folder(ini, key, c, folder, lang)) {
			if (c && c->code[0])
				strcpy(code, c->code);
			else
				resolve_code(folder, lang, code);
			*hasWords = lang_load(&nd, folder, lang, code);
			engine_close(e);
			e->d = nd;
			e->loaded = 1;
			copy_field(e->key, sizeof e->key, key, strlen(key));
			ok = 1;
		}
	}
	free(ini);
	if (ok)
		atr_load_folder(e->d.folder);
	return ok;
}

static void engine_generate(Engine *e)
{
	Cand top[MAX_SUGG];
	int nt = 0, i, gesture = 0, n = e->nkeys;
	const Lex *x = &e->d.lex;
	e->ns = 0;
	e->ac = -1;
	if (!e->loaded || e->total > MAX_KEYS || !x->n)
		return;
	if (n == 0) {
		/* next word after the previous one */
		uint32_t s;
		if (e->prev == NONE || !e->d.pairs.s)
			return;
		for (s = 0; s <= e->d.pairs.mask; s++) {
			const Pair *p = &e->d.pairs.s[s];
			Cand c;
			if (p->a != e->prev || p->b >= x->n || !x->len[p->b] || (!p->trained && !p->user))
				continue;
			c.score = lg(p->trained) + 2 * lg(p->user) + lg(sat_add(x->trained[p->b], x->user[p->b])) / 8;
			c.idx = p->b;
			c.cost = 0;
			c.full = 1;
			cand_add(top, &nt, c);
		}
	} else {
		uint32_t typed[MAX_KEYS], t;
		int known = 1;
		for (i = 0; i < n; i++) {
			if (!e->keys[i].flag)
				gesture = n >= 2;
			if (e->keys[i].n)
				typed[i] = e->keys[i].code[0];
			else
				known = 0;
		}
		known = known && n <= MAX_WORD && lex_find(x, typed, n) != NONE;
		for (t = 0; t < x->n; t++) {
			int m, full = 0, cost;
			const uint32_t *w;
			Cand c;
			if (!x->len[t])
				continue;
			w = lex_word(x, t, &m);
			cost = match_word(e, w, m, gesture, &full);
			if (cost < 0)
				continue;
			c.score = lg(x->trained[t]) + 2 * lg(x->user[t]) - 12 * cost + ((full && cost == 0) ? 16 : 0);
			if (e->prev != NONE) {
				const Pair *p = pair_get(&e->d.pairs, e->prev, t, 0);
				if (p)
					c.score += 3 * (lg(p->trained) + 2 * lg(p->user)) / 2;
			}
			c.idx = t;
			c.cost = cost;
			c.full = full;
			cand_add(top, &nt, c);
		}
		/* autocorrection: the best whole-word correction of a typed word that is not a word */
		if (!gesture && !known && n >= 2)
			for (i = 0; i < nt && e->ac < 0; i++)
				if (top[i].full && top[i].cost > 0)
					e->ac = i;
	}
	for (i = 0; i < nt; i++) {
		int m;
		const uint32_t *w = lex_word(x, top[i].idx, &m);
		memcpy(e->sw[i], w, (size_t)m * sizeof(uint32_t));
		e->sl[i] = m;
	}
	e->ns = nt;
}

static void engine_add_key(Engine *e, const uint32_t *codes, int n, int flag)
{
	Key *k;
	int i, j;
	if (e->total >= MAX_KEYS) {
		if (e->total < 1000000)
			e->total++;
		return;
	}
	k = &e->keys[e->nkeys++];
	e->total++;
	k->n = 0;
	k->flag = flag;
	for (i = 0; i < n && k->n < MAX_ADJ; i++) {
		uint32_t c = codes[i];
		int dup = 0;
		if (c == 0 || c > 0x10FFFF)
			continue;
		c = lower_cp(c);
		for (j = 0; j < k->n; j++)
			dup |= k->code[j] == c;
		if (!dup)
			k->code[k->n++] = c;
	}
	if (n == 1 && k->n == 1) {
		for (i = 0; i < e->d.nkmp; i++) {
			const Kmp *m = &e->d.kmp[i];
			if (m->variant == e->variant && m->key == k->code[0]) {
				for (j = 0; j < m->n && k->n < MAX_ADJ; j++)
					if (m->nb[j] != k->code[0])
						k->code[k->n++] = m->nb[j];
				break;
			}
		}
	}
}

static void engine_set_history(Engine *e, const uint32_t *h, int n)
{
	uint32_t *c = (uint32_t *)malloc(sizeof(uint32_t) * MAX_HIST * 5);
	int len, j, t, s;
	engine_clear_input(e);
	e->prev = NONE;
	if (!c)
		return;
	if (n > MAX_HIST) {
		h += n - MAX_HIST;
		n = MAX_HIST;
	}
	len = normalize(h, n, c, MAX_HIST * 5);
	if (len < 0)
		len = 0;
	/* a word the history ends in is the start of the current word */
	for (j = len; j > 0 && is_word_cp(c[j - 1]); j--)
		;
	for (s = j; s < len; s++)
		engine_add_key(e, &c[s], 1, 1);
	/* the word before it, when only white space lies between */
	for (t = j; t > 0 && is_space_cp(c[t - 1]); t--)
		;
	for (s = t; s > 0 && is_word_cp(c[s - 1]); s--)
		;
	if (s < t && t - s <= MAX_WORD)
		e->prev = lex_find(&e->d.lex, c + s, t - s);
	free(c);
}

static int engine_persist_user(Engine *e, uint32_t idx)
{
	char p[PATH_CAP];
	const Lex *x = &e->d.lex;
	if (idx < x->ndict)
		return lang_file(&e->d, p, "-frequser.fac") && write_fac_entry(p, idx, x->user[idx], e->d.userEntries);
	return lang_path(&e->d, p, e->d.lang, "-custom-frequser.fac")
		&& write_fac_entry(p, idx - x->ndict, x->user[idx], x->n - x->ndict);
}

static int append_text(const char *path, const char *s, size_t n, int newlineFirst)
{
	FILE *f;
	int ok = 1;
	if (newlineFirst) {
		f = fopen(path, "rb");
		newlineFirst = 0;
		if (f) {
			if (fseek(f, -1, SEEK_END) == 0 && fgetc(f) != '\n')
				newlineFirst = 1;
			fclose(f);
		}
	}
	f = fopen(path, "ab");
	if (!f)
		return 0;
	if (newlineFirst)
		ok = fputc('\n', f) != EOF;
	if (ok)
		ok = fwrite(s, 1, n, f) == n;
	if (fclose(f) != 0)
		ok = 0;
	return ok;
}

static uint32_t engine_add_custom(Engine *e, const uint32_t *w, int n)
{
	char p[PATH_CAP];
	Buf b = { 0 };
	Lex *x = &e->d.lex;
	uint32_t idx = x->n;
	if (x->n - x->ndict >= MAX_CUSTOM || !lang_path(&e->d, p, e->d.lang, "-custom.vic"))
		return NONE;
	buf_cps(&b, w, n);
	buf_put(&b, "\n", 1);
	if (b.err || !append_text(p, b.p, b.n, 1) || !lex_push(x, w, n, 0)) {
		free(b.p);
		return NONE;
	}
	free(b.p);
	return idx;
}

static void compact_pairs(Engine *e)
{
	char p[PATH_CAP];
	Buf b = { 0 };
	uint32_t s;
	const Lex *x = &e->d.lex;
	if (!e->d.pairs.s || !lang_file(&e->d, p, "-bfrequser.fac"))
		return;
	for (s = 0; s <= e->d.pairs.mask; s++) {
		const Pair *q = &e->d.pairs.s[s];
		int n;
		const uint32_t *w;
		if (q->a == NONE || !q->user)
			continue;
		w = lex_word(x, q->a, &n);
		buf_cps(&b, w, n);
		buf_put(&b, "\t", 1);
		w = lex_word(x, q->b, &n);
		buf_cps(&b, w, n);
		buf_put(&b, "\t", 1);
		buf_u32(&b, q->user);
		buf_put(&b, "\n", 1);
	}
	if (!b.err && write_file_atomic(p, b.p ? b.p : "", b.n))
		e->d.pairLines = e->d.pairUser;
	free(b.p);
}

static void engine_learn_pair(Engine *e, uint32_t a, uint32_t b)
{
	char p[PATH_CAP];
	Buf t = { 0 };
	Pair *q = pair_get(&e->d.pairs, a, b, 1);
	const uint32_t *w;
	int n;
	if (!q)
		return;
	if (!q->user)
		e->d.pairUser++;
	q->user = sat_add(q->user, 1);
	w = lex_word(&e->d.lex, a, &n);
	buf_cps(&t, w, n);
	buf_put(&t, "\t", 1);
	w = lex_word(&e->d.lex, b, &n);
	buf_cps(&t, w, n);
	buf_put(&t, "\t1\n", 3);
	if (!t.err && lang_file(&e->d, p, "-bfrequser.fac") && append_text(p, t.p, t.n, 1))
		e->d.pairLines++;
	free(t.p);
	if (e->d.pairLines > 2 * e->d.pairUser + 256)
		compact_pairs(e);
}

/* Learns each word of a committed text and the pairs they make with the words before them. */
static void engine_update_word(Engine *e, const uint32_t *in, int n, int enforce)
{
	uint32_t *c = (uint32_t *)malloc(sizeof(uint32_t) * ((size_t)n * 5 + 1));
	int len, i = 0;
	uint32_t prev = e->prev;
	if (!c)
		return;
	len = normalize(in, n, c, n * 5 + 1);
	while (i < len) {
		int s, wl;
		uint32_t idx;
		while (i < len && !is_word_cp(c[i])) {
			if (!is_space_cp(c[i]))
				prev = NONE;
			i++;
		}
		for (s = i; i < len && is_word_cp(c[i]); i++)
			;
		wl = i - s;
		if (wl == 0)
			break;
		idx = wl <= MAX_WORD ? lex_find(&e->d.lex, c + s, wl) : NONE;
		if (idx == NONE && enforce && wl <= MAX_WORD && learnable(c + s, wl))
			idx = engine_add_custom(e, c + s, wl);
		if (idx == NONE) {
			prev = NONE;
			continue;
		}
		e->d.lex.user[idx] = sat_add(e->d.lex.user[idx], 1);
		engine_persist_user(e, idx);
		if (prev != NONE)
			engine_learn_pair(e, prev, idx);
		prev = idx;
	}
	e->prev = prev;
	free(c);
}

/* ------------------------------------------------------------------ JNI helpers */

/* A Java string as code points (at most MAX_JSTR units); NULL for null. */
static uint32_t *jstr_cps(JNIEnv *env, jstring s, int *n)
{
	jsize len, i;
	jchar *u;
	uint32_t *c;
	int k = 0;
	*n = 0;
	if (!s)
		return NULL;
	len = (*env)->GetStringLength(env, s);
	if (len > MAX_JSTR)
		len = MAX_JSTR;
	u = (jchar *)malloc(sizeof(jchar) * (size_t)(len ? len : 1));
	c = (uint32_t *)malloc(sizeof(uint32_t) * (size_t)(len ? len : 1));
	if (!u || !c) {
		free(u);
		free(c);
		return NULL;
	}
	(*env)->GetStringRegion(env, s, 0, len, u);
	for (i = 0; i < len; i++) {
		uint32_t x = u[i];
		if (x >= 0xD800 && x <= 0xDBFF && i + 1 < len && u[i + 1] >= 0xDC00 && u[i + 1] <= 0xDFFF) {
			x = 0x10000 + ((x - 0xD800) << 10) + (u[i + 1] - 0xDC00u);
			i++;
		}
		c[k++] = x;
	}
	free(u);
	*n = k;
	return c;
}

static int jstr_utf8(JNIEnv *env, jstring s, char *out, size_t cap)
{
	int n, ok;
	uint32_t *c = jstr_cps(env, s, &n);
	if (!c)
		return 0;
	ok = utf8_encode(c, n, out, cap);
	free(c);
	return ok;
}

static jstring new_jstr(JNIEnv *env, const uint32_t *c, int n)
{
	jchar stackbuf[2 * MAX_WORD + 2] = { 0 };
	jchar *u = stackbuf;
	jstring r;
	int i, k = 0;
	if (2 * n > (int)(sizeof stackbuf / sizeof stackbuf[0])) {
		u = (jchar *)malloc(sizeof(jchar) * (size_t)(2 * n));
		if (!u)
			return NULL;
	}
	for (i = 0; i < n; i++) {
		uint32_t x = c[i];
		if (x > 0x10FFFF)
			x = 0xFFFD;
		if (x >= 0x10000) {
			u[k++] = (jchar)(0xD800 + ((x - 0x10000) >> 10));
			u[k++] = (jchar)(0xDC00 + ((x - 0x10000) & 0x3FF));
		} else {
			u[k++] = (jchar)x;
		}
	}
	r = (*env)->NewString(env, u, k);
	if (u != stackbuf)
		free(u);
	return r;
}

static jobjectArray new_string_array(JNIEnv *env, int n)
{
	jclass sc = (*env)->FindClass(env, "java/lang/String");
	jobjectArray a;
	if (!sc)
		return NULL;
	a = (*env)->NewObjectArray(env, n, sc, NULL);
	(*env)->DeleteLocalRef(env, sc);
	return a;
}

static int set_string(JNIEnv *env, jobjectArray a, int i, const uint32_t *c, int n)
{
	jstring s = new_jstr(env, c, n);
	if (!s)
		return 0;
	(*env)->SetObjectArrayElement(env, a, i, s);
	(*env)->DeleteLocalRef(env, s);
	return 1;
}

/* folder path from Java with a trailing '/' */
static int jstr_folder(JNIEnv *env, jstring s, char *out)
{
	size_t n;
	if (!jstr_utf8(env, s, out, PATH_CAP - 1) || !out[0])
		return 0;
	n = strlen(out);
	if (out[n - 1] != '/') {
		out[n] = '/';
		out[n + 1] = 0;
	}
	return 1;
}

/* ------------------------------------------------------------------ JNI: engine */

#define JNIFN(ret, name) JNIEXPORT ret JNICALL Java_com_evsalix_velocity_trial_VelocityJNI_##name

JNIFN(jboolean, startVelocity)(JNIEnv *env, jobject thiz, jstring configFile)
{
	int hasWords = 0, ok = 0;
	pthread_mutex_lock(&g_eng_lock);
	engine_close(&g_eng);
	g_eng.started = 1;
	g_eng.variant = 0;
	g_eng.spell = 0;
	g_eng.key[0] = 0;
	if (g_eng.owner)
		(*env)->DeleteWeakGlobalRef(env, g_eng.owner);
	g_eng.owner = (*env)->NewWeakGlobalRef(env, thiz);
	if (jstr_utf8(env, configFile, g_eng.config, sizeof g_eng.config))
		ok = engine_open(&g_eng, NULL, &hasWords);
	else
		g_eng.config[0] = 0;
	pthread_mutex_unlock(&g_eng_lock);
	return (ok && hasWords) ? JNI_TRUE : JNI_FALSE;
}

JNIFN(jboolean, setContext)(JNIEnv *env, jobject thiz, jstring newContext)
{
	char key[NAME_CAP];
	int hasWords;
	(void)thiz;
	/* true for a null or unknown context too: false makes EngineHandler send it again forever */
	if (!newContext || !jstr_utf8(env, newContext, key, sizeof key) || !key[0])
		return JNI_TRUE;
	pthread_mutex_lock(&g_eng_lock);
	if (g_eng.started && g_eng.config[0]) {
		/* the same context reloads it: a dictionary reset or update sends it to pick up new files */
		engine_open(&g_eng, key, &hasWords);
	}
	pthread_mutex_unlock(&g_eng_lock);
	return JNI_TRUE;
}

JNIFN(void, setKeyMapValue)(JNIEnv *env, jobject thiz, jint val)
{
	(void)env;
	(void)thiz;
	pthread_mutex_lock(&g_eng_lock);
	g_eng.variant = val;
	pthread_mutex_unlock(&g_eng_lock);
}

JNIFN(void, setSpellCheck)(JNIEnv *env, jobject thiz, jboolean value)
{
	(void)env;
	(void)thiz;
	pthread_mutex_lock(&g_eng_lock);
	g_eng.spell = value ? 1 : 0;
	pthread_mutex_unlock(&g_eng_lock);
}

JNIFN(void, setHistory)(JNIEnv *env, jobject thiz, jstring history)
{
	int n;
	uint32_t *c = jstr_cps(env, history, &n);
	(void)thiz;
	pthread_mutex_lock(&g_eng_lock);
	engine_set_history(&g_eng, c ? c : empty_cps, c ? n : 0);
	pthread_mutex_unlock(&g_eng_lock);
	free(c);
}

/* (code point, key row, key column, isSWYPE), as EngineHandler passes a KeyPressEvent */
JNIFN(jboolean, addKeyPress)(JNIEnv *env, jobject thiz, jint x, jint y, jint z, jboolean isSWYPE)
{
	uint32_t c = x > 0 ? (uint32_t)x : 0;
	(void)env;
	(void)thiz;
	(void)y;
	(void)z;
	pthread_mutex_lock(&g_eng_lock);
	engine_add_key(&g_eng, &c, 1, isSWYPE ? 1 : 0);
	pthread_mutex_unlock(&g_eng_lock);
	return JNI_TRUE;
}

/* (codes: pressed key first, then its neighbours, -1 unused; count of codes (outside 1..length: all);
 * key row; key column; isSWYPE) */
JNIFN(jboolean, addAdjacentKeyPress)(JNIEnv *env, jobject thiz, jintArray t, jint x, jint y, jint z, jboolean isSWYPE)
{
	jint raw[MAX_ADJ * 4];
	uint32_t c[MAX_ADJ * 4];
	jsize len = t ? (*env)->GetArrayLength(env, t) : 0;
	int n = 0, i;
	(void)thiz;
	(void)y;
	(void)z;
	if (x > 0 && x < len)
		len = x;
	if (len > (jsize)(sizeof raw / sizeof raw[0]))
		len = (jsize)(sizeof raw / sizeof raw[0]);
	if (len > 0)
		(*env)->GetIntArrayRegion(env, t, 0, len, raw);
	for (i = 0; i < len; i++)
		if (raw[i] > 0)
			c[n++] = (uint32_t)raw[i];
	pthread_mutex_lock(&g_eng_lock);
	engine_add_key(&g_eng, c, n, isSWYPE ? 1 : 0);
	pthread_mutex_unlock(&g_eng_lock);
	return JNI_TRUE;
}

JNIFN(jboolean, deleteKey)(JNIEnv *env, jobject thiz)
{
	jboolean r = JNI_FALSE;
	(void)env;
	(void)thiz;
	pthread_mutex_lock(&g_eng_lock);
	if (g_eng.total > 0) {
		g_eng.total--;
		if (g_eng.nkeys > g_eng.total)
			g_eng.nkeys = g_eng.total;
		r = JNI_TRUE;
	}
	pthread_mutex_unlock(&g_eng_lock);
	return r;
}

JNIFN(void, cancel)(JNIEnv *env, jobject thiz)
{
	(void)env;
	(void)thiz;
	pthread_mutex_lock(&g_eng_lock);
	engine_clear_input(&g_eng);
	pthread_mutex_unlock(&g_eng_lock);
}

/* commit: always true from EngineHandler; suggestions are the same either way */
JNIFN(void, generateSuggestions)(JNIEnv *env, jobject thiz, jboolean commit)
{
	(void)env;
	(void)thiz;
	(void)commit;
	pthread_mutex_lock(&g_eng_lock);
	engine_generate(&g_eng);
	pthread_mutex_unlock(&g_eng_lock);
}

JNIFN(jobjectArray, getSuggestionList)(JNIEnv *env, jobject thiz)
{
	jobjectArray a;
	int i;
	(void)thiz;
	pthread_mutex_lock(&g_eng_lock);
	a = new_string_array(env, g_eng.ns);
	for (i = 0; a && i < g_eng.ns; i++)
		if (!set_string(env, a, i, g_eng.sw[i], g_eng.sl[i]))
			break;
	pthread_mutex_unlock(&g_eng_lock);
	return a;
}

JNIFN(jbyte, getAutocorrectionSuggestionIndex)(JNIEnv *env, jobject thiz)
{
	jbyte r;
	(void)env;
	(void)thiz;
	pthread_mutex_lock(&g_eng_lock);
	r = (jbyte)(g_eng.ac >= 0 && g_eng.ac < g_eng.ns ? g_eng.ac : -1);
	pthread_mutex_unlock(&g_eng_lock);
	return r;
}

JNIFN(jboolean, updateWord)(JNIEnv *env, jobject thiz, jstring word, jboolean enforceLearn, jboolean recalculateContext)
{
	int n;
	uint32_t *c = jstr_cps(env, word, &n);
	(void)thiz;
	(void)recalculateContext;
	if (!c)
		return JNI_FALSE;
	pthread_mutex_lock(&g_eng_lock);
	if (g_eng.loaded)
		engine_update_word(&g_eng, c, n, enforceLearn ? 1 : 0);
	pthread_mutex_unlock(&g_eng_lock);
	free(c);
	return JNI_TRUE;
}

JNIFN(jboolean, endVelocity)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&g_eng_lock);
	/* an instance replaced by a newer startVelocity leaves the newer one's data alone */
	if (!g_eng.owner || (*env)->IsSameObject(env, thiz, g_eng.owner)) {
		if (g_eng.loaded && g_eng.d.pairLines > g_eng.d.pairUser)
			compact_pairs(&g_eng);
		engine_close(&g_eng);
		g_eng.started = 0;
		if (g_eng.owner)
			(*env)->DeleteWeakGlobalRef(env, g_eng.owner);
		g_eng.owner = NULL;
	}
	pthread_mutex_unlock(&g_eng_lock);
	return JNI_TRUE;
}

/* ------------------------------------------------------------------ JNI: word shortcuts */

/* (folder = data dir + context + "/", context): the folder's shortcut file */
JNIFN(jboolean, loadAtrValues)(JNIEnv *env, jclass cls, jstring val, jstring contents)
{
	char folder[PATH_CAP];
	(void)cls;
	(void)contents;
	if (!jstr_folder(env, val, folder))
		return JNI_FALSE;
	return atr_load_folder(folder) ? JNI_TRUE : JNI_FALSE;
}

static jobjectArray atr_array(JNIEnv *env, int values)
{
	jobjectArray a;
	int i;
	pthread_mutex_lock(&g_atr_lock);
	a = new_string_array(env, g_atr.n);
	for (i = 0; a && i < g_atr.n; i++)
		if (!set_string(env, a, i, values ? g_atr.e[i].l : g_atr.e[i].s, values ? g_atr.e[i].nl : g_atr.e[i].ns))
			break;
	pthread_mutex_unlock(&g_atr_lock);
	return a;
}

JNIFN(jobjectArray, getAllAtrkeys)(JNIEnv *env, jclass cls)
{
	(void)cls;
	return atr_array(env, 0);
}

JNIFN(jobjectArray, getAllAtrValues)(JNIEnv *env, jclass cls)
{
	(void)cls;
	return atr_array(env, 1);
}

/* (short form, long form): adds it, or replaces the long form of the same short form */
JNIFN(void, writeToAtrFile)(JNIEnv *env, jclass cls, jstring str, jstring value)
{
	int ns, nl, i;
	uint32_t *s = jstr_cps(env, str, &ns), *l = jstr_cps(env, value, &nl);
	(void)cls;
	if (s && l && ns > 0 && ns <= MAX_ATR_CP && nl <= MAX_ATR_CP) {
		pthread_mutex_lock(&g_atr_lock);
		for (i = 0; i < g_atr.n; i++)
			if (cps_eq(g_atr.e[i].s, g_atr.e[i].ns, s, ns, 0))
				break;
		if (i < g_atr.n) {
			free(g_atr.e[i].l);
			g_atr.e[i].l = l;
			g_atr.e[i].nl = nl;
			l = NULL;
		} else if (g_atr.n < MAX_ATR) {
			if (!g_atr.e)
				g_atr.e = (Atr *)calloc(MAX_ATR, sizeof(Atr));
			if (g_atr.e) {
				g_atr.e[g_atr.n].s = s;
				g_atr.e[g_atr.n].ns = ns;
				g_atr.e[g_atr.n].l = l;
				g_atr.e[g_atr.n].nl = nl;
				g_atr.n++;
				s = l = NULL;
			}
		}
		atr_save();
		pthread_mutex_unlock(&g_atr_lock);
	}
	free(s);
	free(l);
}

/* long form for a (lower-cased) short form, "" when there is none */
JNIFN(jstring, getAtrValueFor)(JNIEnv *env, jclass cls, jstring key)
{
	int n, i;
	uint32_t *k = jstr_cps(env, key, &n);
	jstring r = NULL;
	(void)cls;
	pthread_mutex_lock(&g_atr_lock);
	for (i = 0; k && i < g_atr.n; i++) {
		if (cps_eq(g_atr.e[i].s, g_atr.e[i].ns, k, n, 1)) {
			r = new_jstr(env, g_atr.e[i].l, g_atr.e[i].nl);
			break;
		}
	}
	pthread_mutex_unlock(&g_atr_lock);
	free(k);
	return r ? r : new_jstr(env, NULL, 0);
}

JNIFN(void, deleteAllAtr)(JNIEnv *env, jclass cls)
{
	(void)env;
	(void)cls;
	pthread_mutex_lock(&g_atr_lock);
	atr_free_list(g_atr.e, g_atr.n);
	g_atr.e = NULL;
	g_atr.n = 0;
	atr_save();
	pthread_mutex_unlock(&g_atr_lock);
}

/* (short form, long form); the long form may be null */
JNIFN(void, deleteOneAtrValue)(JNIEnv *env, jclass cls, jstring val, jstring key)
{
	int ns, nl, i, pass;
	uint32_t *s = jstr_cps(env, val, &ns), *l = jstr_cps(env, key, &nl);
	(void)cls;
	if (s) {
		pthread_mutex_lock(&g_atr_lock);
		for (pass = 0; pass < 2; pass++) {
			for (i = 0; i < g_atr.n; i++)
				if (cps_eq(g_atr.e[i].s, g_atr.e[i].ns, s, ns, pass)
						&& (!l || cps_eq(g_atr.e[i].l, g_atr.e[i].nl, l, nl, pass)))
					break;
			if (i < g_atr.n) {
				free(g_atr.e[i].s);
				free(g_atr.e[i].l);
				memmove(&g_atr.e[i], &g_atr.e[i + 1], sizeof(Atr) * (size_t)(g_atr.n - i - 1));
				g_atr.n--;
				atr_save();
				break;
			}
		}
		pthread_mutex_unlock(&g_atr_lock);
	}
	free(s);
	free(l);
}

/* ------------------------------------------------------------------ JNI: transfer and update */

static int write_lines(const char *dir, const char *lang, const char *suffix, const Buf *b)
{
	char p[PATH_CAP];
	if (b->err)
		return 0;
	if (b->n == 0)
		return 1;
	return snprintf(p, sizeof p, "%s%s%s", dir, lang, suffix) < (int)sizeof p && write_file_atomic(p, b->p, b->n);
}

/* (language folder, language, language code, output folder): the learned data as .dif files */
JNIFN(jboolean, startTransfer)(JNIEnv *env, jclass cls, jstring url, jstring user, jstring pass, jstring key)
{
	char folder[PATH_CAP], out[PATH_CAP], lang[NAME_CAP], code[NAME_CAP];
	Lang d;
	Buf f = { 0 }, pb = { 0 };
	uint32_t i;
	int ok;
	(void)cls;
	if (!jstr_folder(env, url, folder) || !jstr_utf8(env, user, lang, sizeof lang) || !lang[0]
			|| strchr(lang, '/') || !jstr_folder(env, key, out))
		return JNI_FALSE;
	if (!pass || !jstr_utf8(env, pass, code, sizeof code))
		code[0] = 0;
	if (!is_dir(folder))
		return JNI_FALSE;
	if (!is_dir(out))
		mkdir(out, 0755);
	if (!is_dir(out))
		return JNI_FALSE;
	pthread_mutex_lock(&g_eng_lock);
	if (!code[0])
		resolve_code(folder, lang, code);
	lang_load(&d, folder, lang, code);
	pthread_mutex_unlock(&g_eng_lock);
	for (i = 0; i < d.lex.ndict; i++) {
		int n;
		const uint32_t *w;
		if (!d.lex.len[i] || !d.lex.user[i])
			continue;
		w = lex_word(&d.lex, i, &n);
		buf_cps(&f, w, n);
		buf_put(&f, "\t", 1);
		buf_u32(&f, d.lex.user[i]);
		buf_put(&f, "\n", 1);
	}
	for (i = 0; d.pairs.s && i <= d.pairs.mask; i++) {
		const Pair *q = &d.pairs.s[i];
		int n;
		const uint32_t *w;
		if (q->a == NONE || !q->user || q->a >= d.lex.ndict || q->b >= d.lex.ndict)
			continue;
		w = lex_word(&d.lex, q->a, &n);
		buf_cps(&pb, w, n);
		buf_put(&pb, "\t", 1);
		w = lex_word(&d.lex, q->b, &n);
		buf_cps(&pb, w, n);
		buf_put(&pb, "\t", 1);
		buf_u32(&pb, q->user);
		buf_put(&pb, "\n", 1);
	}
	ok = write_lines(out, lang, "-freq.dif", &f) && write_lines(out, lang, "-pairs.dif", &pb);
	free(f.p);
	free(pb.p);
	lang_free(&d);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/*
 * Moves the custom words that the new dictionary now has into its learned frequencies; the other
 * custom words stay, with their counts in -custom-frequser.fac. Called with g_eng_lock held.
 */
static int merge_custom(const char *folder, const char *lang, const char *code)
{
	char p[PATH_CAP], pc[PATH_CAP];
	Lang d;
	Lex kept;
	Buf words = { 0 }, counts = { 0 }, fb = { 0 };
	uint32_t *du = NULL, *ct = NULL, *cu = NULL, i, entries;
	size_t len, pos = 0, ll;
	const char *ls;
	char *buf;
	long tlen;
	int ok = 1;

	lang_load(&d, folder, lang, code);
	if (!d.lex.ndict || !lang_file(&d, p, "-freqtrained.fac") || !lang_path(&d, pc, lang, "-custom-freqtrained.fac")) {
		lang_free(&d);
		return 0;
	}
	memset(&kept, 0, sizeof kept);
	/* the learned frequencies keep the length of the trained ones (or of the old file) */
	entries = d.lex.ndict;
	if ((tlen = file_len(p)) > 0 && tlen / 4 > (long)entries && tlen / 4 <= (long)MAX_LINES)
		entries = (uint32_t)(tlen / 4);
	if (!lang_file(&d, p, "-frequser.fac")) {
		lang_free(&d);
		return 0;
	}
	if ((tlen = file_len(p)) > 0 && tlen / 4 > (long)entries && tlen / 4 <= (long)MAX_LINES)
		entries = (uint32_t)(tlen / 4);
	du = (uint32_t *)calloc(entries, sizeof(uint32_t));
	if (!du) {
		lang_free(&d);
		return 0;
	}
	read_fac(p, du, entries, NULL);

	if (lang_path(&d, pc, lang, "-custom.vic") && (buf = read_file(pc, &len)) != NULL) {
		uint32_t lines = 0, w[MAX_WORD];
		for (pos = 0; next_line(buf, len, &pos, &ls, &ll);)
			lines++;
		if (lines > MAX_CUSTOM)
			lines = MAX_CUSTOM;
		ct = (uint32_t *)calloc(lines + 1, sizeof(uint32_t));
		cu = (uint32_t *)calloc(lines + 1, sizeof(uint32_t));
		if (ct && cu && lang_path(&d, p, lang, "-custom-freqtrained.fac")) {
			read_fac(p, ct, lines, NULL);
			if (lang_path(&d, p, lang, "-custom-frequser.fac"))
				read_fac(p, cu, lines, NULL);
			for (pos = 0, i = 0; i < lines && next_line(buf, len, &pos, &ls, &ll); i++) {
				int k = word_from_utf8(ls, ll, w);
				uint32_t at, cnt = sat_add(ct[i], cu[i]);
				if (k <= 0)
					continue;
				at = lex_find(&d.lex, w, k);
				if (at != NONE && at < d.lex.ndict) {
					du[at] = sat_add(du[at], cnt ? cnt : 1);
				} else if (lex_find(&kept, w, k) == NONE && lex_push(&kept, w, k, 0)) {
					buf_cps(&words, w, k);
					buf_put(&words, "\n", 1);
					buf_fac(&counts, cnt);
				}
			}
			ok = !words.err && !counts.err && write_file_atomic(pc, words.p ? words.p : "", words.n);
			ok = ok && lang_path(&d, p, lang, "-custom-frequser.fac")
				&& write_file_atomic(p, counts.p ? counts.p : "", counts.n);
			if (ok && lang_path(&d, p, lang, "-custom-freqtrained.fac"))
				remove(p);
		} else {
			ok = 0;
		}
		free(buf);
	}
	for (i = 0; i < entries; i++)
		buf_fac(&fb, du[i]);
	ok = ok && lang_file(&d, p, "-frequser.fac") && !fb.err && write_file_atomic(p, fb.p, fb.n);
	free(words.p);
	free(counts.p);
	free(fb.p);
	free(du);
	free(ct);
	free(cu);
	lex_free(&kept);
	lang_free(&d);
	return ok;
}

/* (language folder, language, language code) after a new dictionary is installed there */
JNIFN(jboolean, startUpdate)(JNIEnv *env, jclass cls, jstring updateUrl, jstring updateUser, jstring updatePasswd)
{
	char folder[PATH_CAP], lang[NAME_CAP], code[NAME_CAP];
	int ok, hasWords;
	(void)cls;
	if (!jstr_folder(env, updateUrl, folder) || !jstr_utf8(env, updateUser, lang, sizeof lang) || !lang[0]
			|| strchr(lang, '/') || !is_dir(folder))
		return JNI_FALSE;
	if (!updatePasswd || !jstr_utf8(env, updatePasswd, code, sizeof code))
		code[0] = 0;
	pthread_mutex_lock(&g_eng_lock);
	if (!code[0])
		resolve_code(folder, lang, code);
	ok = merge_custom(folder, lang, code);
	/* the open language's files changed under it: read them again */
	if (ok && g_eng.loaded && strcmp(g_eng.d.folder, folder) == 0) {
		char key[NAME_CAP];
		int spell = g_eng.spell;
		strcpy(key, g_eng.key);
		engine_open(&g_eng, key[0] ? key : NULL, &hasWords);
		g_eng.spell = spell;
	}
	pthread_mutex_unlock(&g_eng_lock);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL JNI_OnUnload(JavaVM *vm, void *reserved)
{
	(void)vm;
	(void)reserved;
	pthread_mutex_lock(&g_eng_lock);
	engine_close(&g_eng);
	pthread_mutex_unlock(&g_eng_lock);
	pthread_mutex_lock(&g_atr_lock);
	atr_free_list(g_atr.e, g_atr.n);
	g_atr.e = NULL;
	g_atr.n = 0;
	pthread_mutex_unlock(&g_atr_lock);
}
