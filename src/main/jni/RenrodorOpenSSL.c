/*
 * RenrodorOpenSSL: the TLS client behind be.renrodor.androeid.openssl.OpenSSLWrapper.
 *
 * One client context (TLS 1.2 at most, RSA PKCS#1 v1.5 signatures only, since the eID card signs
 * nothing else) and one connection at a time. When the server asks for a client certificate, the
 * certificate and its chain come from the wrapper's getClientCertificate(),
 * getCitizenCertificate() and getRootCertificate(), and the private-key operation hands its
 * input to getClientVerifySignature(), so the card makes the signature. Those Java methods are
 * called back on the thread that called connect().
 */
#define OPENSSL_SUPPRESS_DEPRECATED

#include <jni.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#include <openssl/err.h>
#include <openssl/rsa.h>
#include <openssl/ssl.h>
#include <openssl/x509.h>

static SSL_CTX *ctx = NULL;
static SSL *ssl = NULL;
static int sock = -1;
static RSA_METHOD *card_method = NULL;

/* The Java call that is under way on this thread, for the callbacks */
static __thread JNIEnv *cur_env = NULL;
static __thread jobject cur_wrapper = NULL;

/* Calls a byte[] method of the wrapper; returns a new buffer (free it) or NULL when empty */
static unsigned char *call_bytes(const char *name, const char *sig, jbyteArray arg, int *len)
{
	JNIEnv *env = cur_env;
	jclass cls = (*env)->GetObjectClass(env, cur_wrapper);
	jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
	jbyteArray res;
	unsigned char *buf = NULL;

	*len = 0;
	if (mid == NULL)
		return NULL;
	res = arg ? (*env)->CallObjectMethod(env, cur_wrapper, mid, arg)
	          : (*env)->CallObjectMethod(env, cur_wrapper, mid);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	if (res == NULL)
		return NULL;
	*len = (*env)->GetArrayLength(env, res);
	if (*len > 0) {
		buf = OPENSSL_malloc(*len);
		(*env)->GetByteArrayRegion(env, res, 0, *len, (jbyte *) buf);
	}
	(*env)->DeleteLocalRef(env, res);
	return buf;
}

static X509 *read_certificate(const char *name)
{
	int len;
	unsigned char *der = call_bytes(name, "()[B", NULL, &len);
	const unsigned char *p = der;
	X509 *x = NULL;

	if (der != NULL) {
		x = d2i_X509(NULL, &p, len);
		OPENSSL_free(der);
	}
	return x;
}

/* Private-key operation of the client key: the card signs the padded input it is given */
static int card_priv_enc(int flen, const unsigned char *from, unsigned char *to, RSA *rsa, int padding)
{
	JNIEnv *env = cur_env;
	jbyteArray data;
	unsigned char *sig;
	int len;

	if (env == NULL || padding != RSA_PKCS1_PADDING)
		return -1;
	data = (*env)->NewByteArray(env, flen);
	(*env)->SetByteArrayRegion(env, data, 0, flen, (const jbyte *) from);
	sig = call_bytes("getClientVerifySignature", "([B)[B", data, &len);
	(*env)->DeleteLocalRef(env, data);
	if (sig == NULL || len > RSA_size(rsa)) {
		OPENSSL_free(sig);
		return -1;
	}
	memcpy(to, sig, len);
	OPENSSL_free(sig);
	return len;
}

/* Called when the server asks for a client certificate; 0 fails the handshake */
static int client_cert_cb(SSL *s, void *arg)
{
	X509 *cert, *citizen, *root;
	RSA *rsa;
	EVP_PKEY *pub, *key;
	int ok = 0;

	(void) arg;
	cert = read_certificate("getClientCertificate");
	if (cert == NULL)
		return 0;
	pub = X509_get0_pubkey(cert);
	if (pub == NULL || EVP_PKEY_get_base_id(pub) != EVP_PKEY_RSA) {
		X509_free(cert);
		return 0;
	}
	/* A key that holds only the public part, whose private operation is the card's */
	rsa = RSA_new();
	RSA_set0_key(rsa, BN_dup(RSA_get0_n(EVP_PKEY_get0_RSA(pub))),
			BN_dup(RSA_get0_e(EVP_PKEY_get0_RSA(pub))), NULL);
	RSA_set_method(rsa, card_method);
	key = EVP_PKEY_new();
	EVP_PKEY_assign_RSA(key, rsa);

	if (SSL_use_certificate(s, cert) == 1 && SSL_use_PrivateKey(s, key) == 1) {
		ok = 1;
		citizen = read_certificate("getCitizenCertificate");
		root = read_certificate("getRootCertificate");
		if (citizen != NULL)
			ok = SSL_add0_chain_cert(s, citizen);
		if (root != NULL && ok)
			ok = SSL_add0_chain_cert(s, root);
	}
	EVP_PKEY_free(key);
	X509_free(cert);
	return ok;
}

JNIEXPORT void JNICALL Java_be_renrodor_androeid_openssl_OpenSSLWrapper_init_1SSL(JNIEnv *env, jobject obj)
{
	(void) env;
	(void) obj;
	if (ctx != NULL)
		return;
	OPENSSL_init_ssl(0, NULL);
	card_method = RSA_meth_dup(RSA_PKCS1_OpenSSL());
	RSA_meth_set1_name(card_method, "eID card");
	RSA_meth_set_priv_enc(card_method, card_priv_enc);
	RSA_meth_set_flags(card_method, RSA_meth_get_flags(card_method) | RSA_FLAG_EXT_PKEY);

	ctx = SSL_CTX_new(TLS_client_method());
	SSL_CTX_set_max_proto_version(ctx, TLS1_2_VERSION);
	SSL_CTX_set1_sigalgs_list(ctx, "RSA+SHA256:RSA+SHA384:RSA+SHA512:RSA+SHA1");
	SSL_CTX_set_cert_cb(ctx, client_cert_cb, NULL);
}

JNIEXPORT void JNICALL Java_be_renrodor_androeid_openssl_OpenSSLWrapper_close_1SSL(JNIEnv *env, jobject obj)
{
	(void) env;
	(void) obj;
	if (ssl != NULL) {
		SSL_shutdown(ssl);
		SSL_free(ssl);
		ssl = NULL;
	}
	if (sock >= 0) {
		close(sock);
		sock = -1;
	}
}

JNIEXPORT jint JNICALL Java_be_renrodor_androeid_openssl_OpenSSLWrapper_connect(JNIEnv *env, jobject obj, jstring host, jint port)
{
	struct sockaddr_in addr;
	const char *ip;
	int rv;

	if (ctx == NULL)
		return -1;
	Java_be_renrodor_androeid_openssl_OpenSSLWrapper_close_1SSL(env, obj);

	memset(&addr, 0, sizeof(addr));
	addr.sin_family = AF_INET;
	addr.sin_port = htons((unsigned short) port);
	ip = (*env)->GetStringUTFChars(env, host, NULL);
	rv = inet_pton(AF_INET, ip, &addr.sin_addr);
	(*env)->ReleaseStringUTFChars(env, host, ip);
	if (rv != 1)
		return -1;

	sock = socket(AF_INET, SOCK_STREAM, 0);
	if (sock < 0)
		return -1;
	if (connect(sock, (struct sockaddr *) &addr, sizeof(addr)) != 0) {
		close(sock);
		sock = -1;
		return -1;
	}

	ssl = SSL_new(ctx);
	SSL_set_fd(ssl, sock);
	cur_env = env;
	cur_wrapper = obj;
	rv = SSL_connect(ssl);
	cur_env = NULL;
	cur_wrapper = NULL;
	if (rv != 1) {
		ERR_clear_error();
		return 0;
	}
	return 1;
}

JNIEXPORT jint JNICALL Java_be_renrodor_androeid_openssl_OpenSSLWrapper_SSL_1write(JNIEnv *env, jobject obj, jbyteArray data)
{
	jsize len = (*env)->GetArrayLength(env, data);
	jbyte *bytes;
	int sent = 0, rv;

	(void) obj;
	if (ssl == NULL)
		return -1;
	bytes = (*env)->GetByteArrayElements(env, data, NULL);
	while (sent < len) {
		rv = SSL_write(ssl, bytes + sent, len - sent);
		if (rv <= 0) {
			ERR_clear_error();
			break;
		}
		sent += rv;
	}
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return (sent < len) ? -1 : sent;
}

JNIEXPORT jint JNICALL Java_be_renrodor_androeid_openssl_OpenSSLWrapper_SSL_1read(JNIEnv *env, jobject obj, jobject baos, jint bytes)
{
	unsigned char buf[16384];
	jclass cls;
	jmethodID write;
	jbyteArray arr;
	int rv;

	(void) obj;
	if (ssl == NULL || bytes <= 0)
		return -1;
	if (bytes > (jint) sizeof(buf))
		bytes = sizeof(buf);
	rv = SSL_read(ssl, buf, bytes);
	if (rv <= 0) {
		/* Closed by the server, or an error */
		ERR_clear_error();
		return -1;
	}
	arr = (*env)->NewByteArray(env, rv);
	(*env)->SetByteArrayRegion(env, arr, 0, rv, (const jbyte *) buf);
	cls = (*env)->GetObjectClass(env, baos);
	write = (*env)->GetMethodID(env, cls, "write", "([BII)V");
	(*env)->CallVoidMethod(env, baos, write, arr, 0, rv);
	(*env)->DeleteLocalRef(env, arr);
	return rv;
}
