/*
 * Stand-in for the TongEASY adapter library (libTE_Adapter / libTE_Adapter64)
 * and the middleware behind it, which can't be had here. It is written from
 * the Java callers in package welleto only: the native methods of FML and
 * tongeasy, doing in this process what their names and callers say.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define E_INVALID_FLDID -2
#define E_VALUE_IS_NULL -3
#define E_INVALID_PARA -4
#define E_NOSPACE_IN_FB -5
#define E_INVALID_FLDTYPE -7
#define E_FLD_NOT_EXIST -8
#define E_REALLOC_SMALLER -12
#define E_NOT_FML_DATA -13
#define E_FML_DATA_UNCOMPLETED -14
#define E_NOSPACE_ININDEX -15

/* ---------------- FML: a field buffer ----------------
 * Pack format, big-endian: "FML1", the length of the fields that follow (4),
 * then each field as fid (4), FLD_ type (1), value length (4), value. */

typedef struct
{
	int fid;
	int type;
	int len;
	unsigned char *val;
} Fld;

typedef struct
{
	int n;
	Fld *f;
	int bucket;
	int unpacklen;
	jlong tid;
} Buf;

/* indexed by FML's FLD_ type codes */
static const char *box[] = { "java/lang/Short", "java/lang/Long", "java/lang/Character", "java/lang/Float",
	"java/lang/Double", "java/lang/String", "[B", "java/lang/Integer" };
static const char *unbox[] = { "shortValue", "longValue", "charValue", "floatValue", "doubleValue", 0, 0, "intValue" };
static const char code[] = "SJCFD..I";
static const int width[] = { 2, 8, 2, 4, 8, 0, 0, 4 };

static void wr(unsigned char *p, uint64_t u, int w)
{
	while (w-- > 0)
	{
		p[w] = (unsigned char) u;
		u >>= 8;
	}
}

static uint64_t rd(const unsigned char *p, int w)
{
	uint64_t u = 0;
	while (w-- > 0)
	{
		u = (u << 8) | *p++;
	}
	return u;
}

static jbyteArray bytes(JNIEnv *e, const void *p, int n)
{
	jbyteArray a = (*e)->NewByteArray(e, n);
	(*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *) p);
	return a;
}

static Buf *buf(JNIEnv *e, jobject o)
{
	return (Buf *) (intptr_t) (*e)->GetLongField(e, o, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "fbfr", "J"));
}

static void keepbuf(JNIEnv *e, jobject o, Buf *b, jint len)
{
	jclass c = (*e)->GetObjectClass(e, o);
	(*e)->SetLongField(e, o, (*e)->GetFieldID(e, c, "fbfr", "J"), (jlong) (intptr_t) b);
	(*e)->SetIntField(e, o, (*e)->GetFieldID(e, c, "fbfr_len", "I"), len);
}

static jint fbfr_len(JNIEnv *e, jobject o)
{
	return (*e)->GetIntField(e, o, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "fbfr_len", "I"));
}

static int packlen(Buf *b)
{
	int i, n = 8;
	for (i = 0; i < b->n; i++)
	{
		n += 9 + b->f[i].len;
	}
	return n;
}

static void clear(Buf *b)
{
	while (b->n > 0)
	{
		free(b->f[--b->n].val);
	}
	free(b->f);
	b->f = 0;
}

/* index in b->f of line seq of fid, or -1 */
static int line(Buf *b, int fid, int seq)
{
	int i;
	for (i = 0; i < b->n; i++)
	{
		if (b->f[i].fid == fid && seq-- == 0)
		{
			return i;
		}
	}
	return -1;
}

static int count(Buf *b, int fid)
{
	int i, n = 0;
	for (i = 0; i < b->n; i++)
	{
		n += b->f[i].fid == fid;
	}
	return n;
}

/* the boxed value v as a field's type and packed bytes */
static int encode(JNIEnv *e, jobject v, Fld *f)
{
	int t;
	jclass c = 0;
	uint64_t u = 0;
	if (v == 0)
	{
		return E_VALUE_IS_NULL;
	}
	for (t = 0; t < 8; t++)
	{
		c = (*e)->FindClass(e, box[t]);
		if ((*e)->IsInstanceOf(e, v, c))
		{
			break;
		}
	}
	if (t == 8)
	{
		return E_INVALID_FLDTYPE;
	}
	f->type = t;
	if (t == 5)
	{
		const char *s = (*e)->GetStringUTFChars(e, v, 0);
		f->len = strlen(s);
		f->val = malloc(f->len + 1);
		memcpy(f->val, s, f->len + 1);
		(*e)->ReleaseStringUTFChars(e, v, s);
		return 0;
	}
	if (t == 6)
	{
		f->len = (*e)->GetArrayLength(e, v);
		f->val = malloc(f->len + 1);
		(*e)->GetByteArrayRegion(e, v, 0, f->len, (jbyte *) f->val);
		return 0;
	}
	char sig[4] = { '(', ')', code[t], 0 };
	jmethodID m = (*e)->GetMethodID(e, c, unbox[t], sig);
	switch (t)
	{
	case 0: u = (uint16_t) (*e)->CallShortMethod(e, v, m); break;
	case 1: u = (*e)->CallLongMethod(e, v, m); break;
	case 2: u = (*e)->CallCharMethod(e, v, m); break;
	case 3: { jfloat x = (*e)->CallFloatMethod(e, v, m); uint32_t b; memcpy(&b, &x, 4); u = b; } break;
	case 4: { jdouble x = (*e)->CallDoubleMethod(e, v, m); memcpy(&u, &x, 8); } break;
	case 7: u = (uint32_t) (*e)->CallIntMethod(e, v, m); break;
	}
	f->len = width[t];
	f->val = malloc(f->len);
	wr(f->val, u, f->len);
	return 0;
}

static jobject decode(JNIEnv *e, Fld *f)
{
	int t = f->type;
	jvalue a;
	if (t == 5)
	{
		return (*e)->NewStringUTF(e, (const char *) f->val);
	}
	if (t == 6)
	{
		return bytes(e, f->val, f->len);
	}
	uint64_t u = rd(f->val, f->len);
	switch (t)
	{
	case 0: a.s = (jshort) u; break;
	case 1: a.j = (jlong) u; break;
	case 2: a.c = (jchar) u; break;
	case 3: { uint32_t b = (uint32_t) u; memcpy(&a.f, &b, 4); } break;
	case 4: memcpy(&a.d, &u, 8); break;
	case 7: a.i = (jint) u; break;
	}
	char sig[40];
	sprintf(sig, "(%c)L%s;", code[t], box[t]);
	jclass c = (*e)->FindClass(e, box[t]);
	return (*e)->CallStaticObjectMethodA(e, c, (*e)->GetStaticMethodID(e, c, "valueOf", sig), &a);
}

JNIEXPORT jint JNICALL Java_welleto_FML_TE_1tpfree(JNIEnv *e, jobject o)
{
	Buf *b = buf(e, o);
	if (b == 0)
	{
		return E_INVALID_PARA;
	}
	clear(b);
	free(b);
	keepbuf(e, o, 0, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_welleto_FML_TE_1tpalloc(JNIEnv *e, jobject o, jint size)
{
	if (size <= 0)
	{
		return E_INVALID_PARA;
	}
	Java_welleto_FML_TE_1tpfree(e, o);
	Buf *b = calloc(1, sizeof(Buf));
	b->bucket = 0x7fffffff;
	keepbuf(e, o, b, size);
	return 0;
}

JNIEXPORT jint JNICALL Java_welleto_FML_TE_1tprealloc(JNIEnv *e, jobject o, jint size)
{
	Buf *b = buf(e, o);
	if (b == 0 || size <= 0)
	{
		return E_INVALID_PARA;
	}
	if (packlen(b) > size)
	{
		return E_REALLOC_SMALLER;
	}
	keepbuf(e, o, b, size);
	return 0;
}

JNIEXPORT jint JNICALL Java_welleto_FML_TE_1tpUsrDataInit(JNIEnv *e, jobject o)
{
	Buf *b = buf(e, o);
	if (b == 0)
	{
		return E_INVALID_PARA;
	}
	clear(b);
	return 0;
}

JNIEXPORT jint JNICALL Java_welleto_FML_TE_1tpFldSet(JNIEnv *e, jobject o, jint fid, jint seq, jobject v)
{
	Buf *b = buf(e, o);
	Fld f = { fid };
	int i, r;
	if (b == 0)
	{
		return E_INVALID_PARA;
	}
	if (fid <= 0)
	{
		return E_INVALID_FLDID;
	}
	i = line(b, fid, seq);
	if (i < 0 && seq != count(b, fid))
	{
		return E_FLD_NOT_EXIST;
	}
	if ((r = encode(e, v, &f)) != 0)
	{
		return r;
	}
	if (packlen(b) + f.len - (i < 0 ? -9 : b->f[i].len) > fbfr_len(e, o))
	{
		free(f.val);
		return E_NOSPACE_IN_FB;
	}
	if (i < 0)
	{
		b->f = realloc(b->f, (b->n + 1) * sizeof(Fld));
		i = b->n++;
	} else
	{
		free(b->f[i].val);
	}
	b->f[i] = f;
	return 0;
}

JNIEXPORT jint JNICALL Java_welleto_FML_TE_1tpFldAdd(JNIEnv *e, jobject o, jint fid, jobject v)
{
	Buf *b = buf(e, o);
	return Java_welleto_FML_TE_1tpFldSet(e, o, fid, b ? count(b, fid) : 0, v);
}

JNIEXPORT jobject JNICALL Java_welleto_FML_TE_1tpFldGet(JNIEnv *e, jobject o, jint fid, jint seq)
{
	Buf *b = buf(e, o);
	int i = b ? line(b, fid, seq) : -1;
	return i < 0 ? 0 : decode(e, &b->f[i]);
}

JNIEXPORT jint JNICALL Java_welleto_FML_TE_1tpFldDel(JNIEnv *e, jobject o, jint fid, jint seq)
{
	Buf *b = buf(e, o);
	int i;
	if (b == 0)
	{
		return E_INVALID_PARA;
	}
	if ((i = line(b, fid, seq)) < 0)
	{
		return E_FLD_NOT_EXIST;
	}
	free(b->f[i].val);
	memmove(&b->f[i], &b->f[i + 1], (--b->n - i) * sizeof(Fld));
	return 0;
}

JNIEXPORT jint JNICALL Java_welleto_FML_TE_1tpGetLineCount(JNIEnv *e, jobject o, jint fid)
{
	Buf *b = buf(e, o);
	return b ? count(b, fid) : E_INVALID_PARA;
}

JNIEXPORT jint JNICALL Java_welleto_FML_TE_1tpGetPackLen(JNIEnv *e, jobject o)
{
	Buf *b = buf(e, o);
	return b ? packlen(b) : E_INVALID_PARA;
}

JNIEXPORT jint JNICALL Java_welleto_FML_TE_1tpGetUnpackLen(JNIEnv *e, jobject o)
{
	Buf *b = buf(e, o);
	return b ? b->unpacklen : E_INVALID_PARA;
}

JNIEXPORT jint JNICALL Java_welleto_FML_TE_1tpGetTotalLen(JNIEnv *e, jobject o)
{
	return buf(e, o) ? fbfr_len(e, o) : E_INVALID_PARA;
}

JNIEXPORT jbyteArray JNICALL Java_welleto_FML_TE_1tpGetPackData(JNIEnv *e, jobject o)
{
	Buf *b = buf(e, o);
	int i, n;
	if (b == 0)
	{
		return 0;
	}
	n = packlen(b);
	unsigned char *p = malloc(n), *q = p + 8;
	memcpy(p, "FML1", 4);
	wr(p + 4, n - 8, 4);
	for (i = 0; i < b->n; i++)
	{
		wr(q, b->f[i].fid, 4);
		q[4] = b->f[i].type;
		wr(q + 5, b->f[i].len, 4);
		memcpy(q + 9, b->f[i].val, b->f[i].len);
		q += 9 + b->f[i].len;
	}
	jbyteArray r = bytes(e, p, n);
	free(p);
	return r;
}

JNIEXPORT jint JNICALL Java_welleto_FML_TE_1tpGetRcvData(JNIEnv *e, jobject o, jobject h)
{
	Buf *b = buf(e, o), in = { 0 };
	jbyteArray a;
	int n, k = 8, r = 0;
	if (b == 0 || h == 0)
	{
		return E_INVALID_PARA;
	}
	a = (*e)->CallObjectMethod(e, h, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, h), "GetPackData", "()[B"));
	if (a == 0)
	{
		return E_VALUE_IS_NULL;
	}
	n = (*e)->GetArrayLength(e, a);
	unsigned char *p = malloc(n + 1);
	(*e)->GetByteArrayRegion(e, a, 0, n, (jbyte *) p);
	if (n < 8 || memcmp(p, "FML1", 4) != 0)
	{
		r = E_NOT_FML_DATA;
	} else if (rd(p + 4, 4) > (uint64_t) (n - 8))
	{
		r = E_FML_DATA_UNCOMPLETED;
	}
	n = r ? 0 : 8 + (int) rd(p + 4, 4);
	while (r == 0 && k < n)
	{
		Fld f;
		if (k + 9 > n || (f.len = rd(p + k + 5, 4)) > n - k - 9)
		{
			r = E_FML_DATA_UNCOMPLETED;
			break;
		}
		f.fid = rd(p + k, 4);
		f.type = p[k + 4];
		if (f.type > 7 || (width[f.type] && width[f.type] != f.len))
		{
			r = E_NOT_FML_DATA;
			break;
		}
		f.val = malloc(f.len + 1);
		memcpy(f.val, p + k + 9, f.len);
		f.val[f.len] = 0;
		in.f = realloc(in.f, (in.n + 1) * sizeof(Fld));
		in.f[in.n++] = f;
		k += 9 + f.len;
	}
	free(p);
	if (r != 0)
	{
		clear(&in);
		return r;
	}
	clear(b);
	b->n = in.n;
	b->f = in.f;
	b->unpacklen = n;
	return 0;
}

JNIEXPORT jint JNICALL Java_welleto_FML_TE_1tpReleaseRcvData(JNIEnv *e, jobject o)
{
	Buf *b = buf(e, o);
	if (b == 0)
	{
		return E_INVALID_PARA;
	}
	clear(b);
	b->unpacklen = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_welleto_FML_TE_1tpSetIndexLineOccurBuket(JNIEnv *e, jobject o, jint n)
{
	Buf *b = buf(e, o);
	if (b == 0 || n <= 0)
	{
		return E_INVALID_PARA;
	}
	b->bucket = n;
	return 0;
}

JNIEXPORT jint JNICALL Java_welleto_FML_TE_1tpIndex(JNIEnv *e, jobject o, jint fid)
{
	Buf *b = buf(e, o);
	int n;
	if (b == 0)
	{
		return E_INVALID_PARA;
	}
	if (fid <= 0)
	{
		return E_INVALID_FLDID;
	}
	n = count(b, fid);
	return n > b->bucket ? E_NOSPACE_ININDEX : n;
}

JNIEXPORT jint JNICALL Java_welleto_FML_TE_1tpReInitTid(JNIEnv *e, jobject o, jlong tid)
{
	Buf *b = buf(e, o);
	if (b == 0)
	{
		return E_INVALID_PARA;
	}
	b->tid = tid;
	return 0;
}

/* ---------------- tongeasy: the middleware, in this process ----------------
 * What a program sends, the same program receives: TE_tpcall makes a packet
 * that waits in its context's open transaction, or is delivered at once. */

#define CALLNOTRANS 0x20000
#define FILEMAXLEN 80
#define NFILE 8
#define NCTX 64

static const char *explain[] = { "success", "unknown context", "no node to connect to", "no data to send",
	"no open transaction", "no message waiting", "no file", "TEHOMEPATH is not set",
	"no room for another context or file", "invalid environment variable" };

typedef struct Pkt
{
	char opt[64], src[64], snd[64];
	char file[NFILE][FILEMAXLEN + 1];
	int tid, subid, branch, nfile, len;
	jbyte *data;
	struct Pkt *next;
} Pkt;

typedef struct
{
	jlong id;
	int trans, branch, subid, nfile, got;
	char ip[64], dest[64], key[64];
	char file[NFILE][FILEMAXLEN + 1];
	Pkt *wait, *in, *cur;
} Ctx;

static Ctx ctx[NCTX];
static jlong lastid;
static int debug;

static Ctx *find(jlong id)
{
	int i;
	for (i = 0; i < NCTX; i++)
	{
		if (id > 0 && ctx[i].id == id)
		{
			return &ctx[i];
		}
	}
	return 0;
}

static void drop(Pkt **l)
{
	while (*l)
	{
		Pkt *p = *l;
		*l = p->next;
		free(p->data);
		free(p);
	}
}

static void append(Pkt **l, Pkt *p)
{
	while (*l)
	{
		l = &(*l)->next;
	}
	*l = p;
}

static void end(Ctx *c)
{
	drop(&c->wait);
	drop(&c->in);
	drop(&c->cur);
	memset(c, 0, sizeof *c);
}

static void trace(const char *what, Pkt *p)
{
	if (debug > 0)
	{
		fprintf(stderr, "TE_Adapter stand-in: %s %s from %s to %s, tid %d, %d bytes\n", what, p->opt, p->src, p->snd, p->tid, p->len);
	}
}

static void jstr(JNIEnv *e, jstring s, char *d, int n)
{
	const char *u = s ? (*e)->GetStringUTFChars(e, s, 0) : "";
	snprintf(d, n, "%s", u);
	if (s)
	{
		(*e)->ReleaseStringUTFChars(e, s, u);
	}
}

static jfieldID sfield(JNIEnv *e, jobject o, const char *name)
{
	return (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), name, "Ljava/lang/String;");
}

static void setstr(JNIEnv *e, jobject o, const char *name, const char *v)
{
	(*e)->SetObjectField(e, o, sfield(e, o, name), (*e)->NewStringUTF(e, v));
}

/* calls the DataHandle method m of signature sig on h */
static jint cb(JNIEnv *e, jobject h, const char *m, const char *sig, ...)
{
	va_list a;
	va_start(a, sig);
	jint r = (*e)->CallIntMethodV(e, h, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, h), m, sig), a);
	va_end(a);
	return r;
}

/* hands the oldest delivered packet, branch message or not, to h */
static jint take(JNIEnv *e, jobject h, jlong id, int branch)
{
	Ctx *c = find(id);
	Pkt **l, *p;
	if (c == 0)
	{
		return -1;
	}
	for (l = &c->in; *l && (*l)->branch != branch; l = &(*l)->next)
	{
	}
	if ((p = *l) == 0)
	{
		return -5;
	}
	*l = p->next;
	p->next = 0;
	drop(&c->cur);
	c->cur = p;
	c->got = 0;
	trace("received", p);
	jbyteArray d = bytes(e, p->data, p->len);
	cb(e, h, "SetRecvData", "([B)I", d);
	cb(e, h, "SetPackData", "([B)I", d);
	cb(e, h, "SetRecvDataLen", "(I)I", p->len);
	cb(e, h, "SetRecvMsgOptcode", "([B)I", bytes(e, p->opt, strlen(p->opt)));
	cb(e, h, "SetRecvMsgSrc", "([B)I", bytes(e, p->src, strlen(p->src)));
	cb(e, h, "SetRecvMsgSnd", "([B)I", bytes(e, p->snd, strlen(p->snd)));
	cb(e, h, "SetRecvMsgTid", "(I)I", p->tid);
	cb(e, h, "SetRecvMsgSubid", "(I)I", p->subid);
	cb(e, h, "SetRecvFileNum", "(I)I", p->nfile);
	return 0;
}

JNIEXPORT jint JNICALL Java_welleto_tongeasy_TE_1SetThisEnv(JNIEnv *e, jobject o, jstring k, jstring v)
{
	char key[256], val[4096];
	jstr(e, k, key, sizeof key);
	jstr(e, v, val, sizeof val);
	return setenv(key, val, 1) == 0 ? 0 : -9;
}

JNIEXPORT jstring JNICALL Java_welleto_tongeasy_GetEnv(JNIEnv *e, jobject o, jstring k)
{
	char key[256];
	jstr(e, k, key, sizeof key);
	const char *v = getenv(key);
	return v ? (*e)->NewStringUTF(e, v) : 0;
}

JNIEXPORT jlong JNICALL Java_welleto_tongeasy_GetPid(JNIEnv *e, jobject o)
{
	return getpid();
}

JNIEXPORT jint JNICALL Java_welleto_tongeasy_SetDebugLevel(JNIEnv *e, jobject o, jint n)
{
	debug = n;
	return 0;
}

JNIEXPORT jstring JNICALL Java_welleto_tongeasy_TE_1tpcallRetExplain(JNIEnv *e, jobject o, jint n)
{
	char s[64];
	snprintf(s, sizeof s, "unknown code %d", n);
	return (*e)->NewStringUTF(e, n <= 0 && n > -10 ? explain[-n] : s);
}

JNIEXPORT jint JNICALL Java_welleto_tongeasy_TEAppInit(JNIEnv *e, jobject o)
{
	static const char *dir[] = { "BINPATH", "bin", "TESYSPATH", "etc", "TEFILEPATH", "file", "TELOGPATH", "log" };
	const char *home = getenv("TEHOMEPATH");
	char p[4096];
	int i;
	if (home == 0)
	{
		return -7;
	}
	setstr(e, o, "TEHOMEPATH", home);
	for (i = 0; i < 8; i += 2)
	{
		snprintf(p, sizeof p, "%s/%s", home, dir[i + 1]);
		setstr(e, o, dir[i], p);
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_welleto_tongeasy_TEAppTerm(JNIEnv *e, jobject o)
{
	int i;
	for (i = 0; i < NCTX; i++)
	{
		end(&ctx[i]);
	}
	return 0;
}

JNIEXPORT jlong JNICALL Java_welleto_tongeasy_TE_1tpinit(JNIEnv *e, jobject o, jint start, jint rconn, jobject nodes)
{
	jobjectArray names, ips;
	jstring name = 0;
	int i = 0, n;
	if (nodes == 0)
	{
		return -2;
	}
	jclass c = (*e)->GetObjectClass(e, nodes);
	names = (*e)->GetObjectField(e, nodes, (*e)->GetFieldID(e, c, "UName", "[Ljava/lang/String;"));
	ips = (*e)->GetObjectField(e, nodes, (*e)->GetFieldID(e, c, "UIPAddr", "[Ljava/lang/String;"));
	n = names ? (*e)->GetArrayLength(e, names) : 0;
	for (; i < n; i++)
	{
		name = (*e)->GetObjectArrayElement(e, names, i);
		if (name && (*e)->GetStringUTFLength(e, name) > 0)
		{
			break;
		}
	}
	if (i == n)
	{
		return -2;
	}
	for (n = 0; n < NCTX && ctx[n].id; n++)
	{
	}
	if (n == NCTX)
	{
		return -8;
	}
	(*e)->SetObjectField(e, o, sfield(e, o, "APIcntname"), name);
	if (ips && i < (*e)->GetArrayLength(e, ips))
	{
		jstr(e, (*e)->GetObjectArrayElement(e, ips, i), ctx[n].ip, sizeof ctx[n].ip);
	}
	return ctx[n].id = ++lastid;
}

JNIEXPORT jint JNICALL Java_welleto_tongeasy_TE_1tpreconn(JNIEnv *e, jobject o, jlong id, jint max, jint wait, jint flag)
{
	return find(id) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_welleto_tongeasy_TE_1tpterm(JNIEnv *e, jobject o, jlong id)
{
	Ctx *c = find(id);
	if (c == 0)
	{
		return -1;
	}
	end(c);
	return 0;
}

JNIEXPORT jint JNICALL Java_welleto_tongeasy_TE_1GetRemoteIPAddr(JNIEnv *e, jobject o, jobject h, jlong id)
{
	Ctx *c = find(id);
	if (c == 0)
	{
		return -1;
	}
	return cb(e, h, "SetRemoteIPAddr", "([B)I", c->ip[0] ? bytes(e, c->ip, strlen(c->ip)) : 0);
}

JNIEXPORT jint JNICALL Java_welleto_tongeasy_TE_1tpbegin(JNIEnv *e, jobject o, jint flags, jint apptype, jlong id)
{
	Ctx *c = find(id);
	if (c == 0)
	{
		return -1;
	}
	c->trans = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_welleto_tongeasy_TE_1SetDest(JNIEnv *e, jobject o, jstring dest, jlong id)
{
	Ctx *c = find(id);
	if (c == 0)
	{
		return -1;
	}
	jstr(e, dest, c->dest, sizeof c->dest);
	return 0;
}

JNIEXPORT jint JNICALL Java_welleto_tongeasy_TE_1SetKeyData(JNIEnv *e, jobject o, jstring key, jlong id)
{
	Ctx *c = find(id);
	if (c == 0)
	{
		return -1;
	}
	jstr(e, key, c->key, sizeof c->key);
	return 0;
}

JNIEXPORT jint JNICALL Java_welleto_tongeasy_TE_1tpcall(JNIEnv *e, jobject o, jstring optcode, jint flags, jobject h, jlong id)
{
	Ctx *c = find(id);
	jbyteArray s, a;
	if (c == 0)
	{
		return -1;
	}
	s = h ? (*e)->GetObjectField(e, h, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, h), "sendbuf", "[B")) : 0;
	if (s == 0)
	{
		return -3;
	}
	int n = (*e)->GetArrayLength(e, s);
	a = (*e)->NewByteArray(e, n);
	if (cb(e, h, "GetSendData", "([B)I", a) != 0)
	{
		return -3;
	}
	Pkt *p = calloc(1, sizeof *p);
	p->len = n;
	p->data = malloc(n + 1);
	(*e)->GetByteArrayRegion(e, a, 0, n, p->data);
	jstr(e, optcode, p->opt, sizeof p->opt);
	jstr(e, (*e)->GetObjectField(e, o, sfield(e, o, "APIselfname")), p->src, sizeof p->src);
	strcpy(p->snd, c->dest);
	p->tid = (int) id;
	p->branch = c->branch;
	p->subid = c->branch ? c->subid : -1;
	p->nfile = c->nfile;
	memcpy(p->file, c->file, sizeof p->file);
	c->branch = c->nfile = 0;
	trace("sent", p);
	append(c->trans && !(flags & CALLNOTRANS) ? &c->wait : &c->in, p);
	return 0;
}

/* ends the context's open transaction, delivering its waiting packets or dropping them */
static jint finish(jlong id, int deliver)
{
	Ctx *c = find(id);
	if (c == 0)
	{
		return -1;
	}
	if (!c->trans)
	{
		return -4;
	}
	if (deliver)
	{
		append(&c->in, c->wait);
		c->wait = 0;
	}
	drop(&c->wait);
	c->trans = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_welleto_tongeasy_TE_1tpcommit(JNIEnv *e, jobject o, jlong id)
{
	return finish(id, 1);
}

JNIEXPORT jint JNICALL Java_welleto_tongeasy_TE_1tpabort(JNIEnv *e, jobject o, jlong id)
{
	return finish(id, 0);
}

JNIEXPORT jint JNICALL Java_welleto_tongeasy_TE_1SetBranchMsg(JNIEnv *e, jobject o, jint seq, jint priority, jlong id)
{
	Ctx *c = find(id);
	if (c == 0)
	{
		return -1;
	}
	c->branch = 1;
	c->subid = seq;
	return 0;
}

JNIEXPORT jint JNICALL Java_welleto_tongeasy_TE_1SetBranchMsgA(JNIEnv *e, jobject o, jint seq, jint priority, jlong id)
{
	return Java_welleto_tongeasy_TE_1SetBranchMsg(e, o, seq, priority, id);
}

JNIEXPORT jint JNICALL Java_welleto_tongeasy_TE_1GetTPMsg(JNIEnv *e, jobject o, jobject h, jlong id)
{
	return take(e, h, id, 0);
}

JNIEXPORT jint JNICALL Java_welleto_tongeasy_TE_1GetBranchMsg(JNIEnv *e, jobject o, jobject h, jlong id)
{
	return take(e, h, id, 1);
}

JNIEXPORT jint JNICALL Java_welleto_tongeasy_TE_1SetFile(JNIEnv *e, jobject o, jobject h, jlong id)
{
	Ctx *c = find(id);
	jbyteArray a = (*e)->NewByteArray(e, FILEMAXLEN);
	if (c == 0)
	{
		return -1;
	}
	if (cb(e, h, "GetSendFile", "([B)I", a) != 0)
	{
		return -6;
	}
	if (c->nfile == NFILE)
	{
		return -8;
	}
	(*e)->GetByteArrayRegion(e, a, 0, FILEMAXLEN, (jbyte *) c->file[c->nfile++]);
	return 0;
}

JNIEXPORT jint JNICALL Java_welleto_tongeasy_TE_1GetFile(JNIEnv *e, jobject o, jobject h, jlong id)
{
	Ctx *c = find(id);
	if (c == 0)
	{
		return -1;
	}
	if (c->cur == 0 || c->got >= c->cur->nfile)
	{
		return -6;
	}
	char *f = c->cur->file[c->got++];
	return cb(e, h, "SetRecvFile", "([B)I", bytes(e, f, strlen(f)));
}
