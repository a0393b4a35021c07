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
		jbyteArray r = (*e)->NewByteArray(e, f->len);
		(*e)->SetByteArrayRegion(e, r, 0, f->len, (const jbyte *) f->val);
		return r;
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
	jbyteArray r = (*e)->NewByteArray(e, n);
	(*e)->SetByteArrayRegion(e, r, 0, n, (const jbyte *) p);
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
	if (b == 0)
	{
		return E_INVALID_PARA;
	}
	if (fid <= 0)
	{
		return E_INVALID_FLDID;
	}
	return count(b, fid) > b->bucket ? E_NOSPACE_ININDEX : count(b, fid);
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
