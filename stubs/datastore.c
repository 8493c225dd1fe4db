/*
 * Stand-in for the native storage library behind DatabaseMarshall's native methods.
 * Plain text tables: FILENAME.dat holds one record a line, fields split by tab; .idx and .str
 * stay empty. The first indexed field is the table's key. Every change is saved at once.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_TABLES 64

typedef struct
{
  int used;
  char *filename;
  int width;
  int key_field;
  int count;
  char ***records;
} Table;

static Table TABLES[MAX_TABLES];

static Table *GetTable(jint reg)
{
  return (reg >= 0 && reg < MAX_TABLES && TABLES[reg].used) ? &TABLES[reg] : NULL;
}

static char *GetString(JNIEnv *env, jobjectArray array, int i)
{
  jstring s = i < (*env)->GetArrayLength(env, array)
    ? (jstring) (*env)->GetObjectArrayElement(env, array, i) : NULL;
  if (s == NULL)
    return strdup("");
  const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
  char *copy = strdup(chars);
  (*env)->ReleaseStringUTFChars(env, s, chars);
  return copy;
}

static void FreeRecords(Table *t)
{
  for (int i = 0; i < t->count; i++)
  {
    for (int j = 0; j < t->width; j++)
      free(t->records[i][j]);
    free(t->records[i]);
  }
  free(t->records);
  t->records = NULL;
  t->count = 0;
}

static void AddRecord(Table *t, char **record)
{
  t->records = realloc(t->records, (t->count + 1) * sizeof(char **));
  t->records[t->count++] = record;
}

static int Save(Table *t)
{
  char path[4096];
  snprintf(path, sizeof(path), "%s.dat", t->filename);
  FILE *f = fopen(path, "w");
  if (f == NULL)
    return 0;
  for (int i = 0; i < t->count; i++)
    for (int j = 0; j < t->width; j++)
      fprintf(f, "%s%c", t->records[i][j], j < t->width - 1 ? '\t' : '\n');
  fclose(f);
  return 1;
}

static char **ReadRecord(JNIEnv *env, Table *t, jobjectArray record)
{
  char **fields = malloc(t->width * sizeof(char *));
  for (int j = 0; j < t->width; j++)
    fields[j] = GetString(env, record, j);
  return fields;
}

static jobjectArray MakeRecord(JNIEnv *env, Table *t, int pos)
{
  if (t == NULL || pos < 0 || pos >= t->count)
    return NULL;
  jclass string_class = (*env)->FindClass(env, "java/lang/String");
  jobjectArray ret = (*env)->NewObjectArray(env, t->width, string_class, NULL);
  for (int j = 0; j < t->width; j++)
    (*env)->SetObjectArrayElement(env, ret, j, (*env)->NewStringUTF(env, t->records[pos][j]));
  return ret;
}

static int FindKey(JNIEnv *env, Table *t, jstring key)
{
  if (t == NULL || key == NULL)
    return -1;
  const char *chars = (*env)->GetStringUTFChars(env, key, NULL);
  int pos = -1;
  for (int i = 0; i < t->count && pos < 0; i++)
    if (strcmp(t->records[i][t->key_field], chars) == 0)
      pos = i;
  (*env)->ReleaseStringUTFChars(env, key, chars);
  return pos;
}

JNIEXPORT jint JNICALL Java_DatabaseMarshall_register(JNIEnv *env, jclass cls, jstring filename)
{
  for (int reg = 0; reg < MAX_TABLES; reg++)
  {
    if (!TABLES[reg].used)
    {
      const char *chars = (*env)->GetStringUTFChars(env, filename, NULL);
      memset(&TABLES[reg], 0, sizeof(Table));
      TABLES[reg].used = 1;
      TABLES[reg].filename = strdup(chars);
      (*env)->ReleaseStringUTFChars(env, filename, chars);
      return reg;
    }
  }
  return -1;
}

JNIEXPORT jboolean JNICALL Java_DatabaseMarshall_unregister(JNIEnv *env, jclass cls, jint reg)
{
  Table *t = GetTable(reg);
  if (t == NULL)
    return JNI_FALSE;
  FreeRecords(t);
  free(t->filename);
  t->used = 0;
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_DatabaseMarshall_define(JNIEnv *env, jclass cls, jint reg,
                                                        jbooleanArray indexed, jobjectArray fieldName)
{
  Table *t = GetTable(reg);
  if (t == NULL)
    return JNI_FALSE;
  t->width = (*env)->GetArrayLength(env, fieldName);
  jboolean *flags = (*env)->GetBooleanArrayElements(env, indexed, NULL);
  t->key_field = 0;
  for (int j = (*env)->GetArrayLength(env, indexed) - 1; j >= 0; j--)
    if (flags[j])
      t->key_field = j;
  (*env)->ReleaseBooleanArrayElements(env, indexed, flags, JNI_ABORT);
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_DatabaseMarshall_open(JNIEnv *env, jclass cls, jint reg, jstring key,
                                                      jboolean create)
{
  Table *t = GetTable(reg);
  if (t == NULL)
    return JNI_FALSE;
  if (create)
  {
    jmethodID exists = (*env)->GetStaticMethodID(env, cls, "exists", "(Ljava/lang/String;)Z");
    if (!(*env)->CallStaticBooleanMethod(env, cls, exists, (*env)->NewStringUTF(env, t->filename)))
      return JNI_FALSE;
  }
  FreeRecords(t);
  char path[4096];
  snprintf(path, sizeof(path), "%s.dat", t->filename);
  FILE *f = fopen(path, "r");
  if (f == NULL)
    return JNI_FALSE;
  char *line = NULL;
  size_t size = 0;
  ssize_t length;
  while ((length = getline(&line, &size, f)) > 0)
  {
    line[strcspn(line, "\n")] = '\0';
    char **fields = malloc(t->width * sizeof(char *));
    char *rest = line;
    for (int j = 0; j < t->width; j++)
    {
      char *tab = rest ? strchr(rest, '\t') : NULL;
      if (tab)
        *tab = '\0';
      fields[j] = strdup(rest ? rest : "");
      rest = tab ? tab + 1 : NULL;
    }
    AddRecord(t, fields);
  }
  free(line);
  fclose(f);
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_DatabaseMarshall_close(JNIEnv *env, jclass cls, jint reg)
{
  Table *t = GetTable(reg);
  if (t == NULL)
    return JNI_FALSE;
  FreeRecords(t);
  return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_DatabaseMarshall_write(JNIEnv *env, jclass cls, jint reg, jobjectArray record)
{
  Table *t = GetTable(reg);
  if (t == NULL)
    return -1;
  AddRecord(t, ReadRecord(env, t, record));
  Save(t);
  return t->count - 1;
}

JNIEXPORT jobjectArray JNICALL Java_DatabaseMarshall_getRecord__II(JNIEnv *env, jclass cls, jint reg, jint pos)
{
  return MakeRecord(env, GetTable(reg), pos);
}

JNIEXPORT jobjectArray JNICALL Java_DatabaseMarshall_getRecord__ILjava_lang_String_2(JNIEnv *env, jclass cls,
                                                                                    jint reg, jstring key)
{
  return MakeRecord(env, GetTable(reg), FindKey(env, GetTable(reg), key));
}

JNIEXPORT jint JNICALL Java_DatabaseMarshall_getPos(JNIEnv *env, jclass cls, jint reg, jstring key)
{
  return FindKey(env, GetTable(reg), key);
}

JNIEXPORT jintArray JNICALL Java_DatabaseMarshall_find(JNIEnv *env, jclass cls, jint reg, jbooleanArray like,
                                                       jobjectArray search)
{
  Table *t = GetTable(reg);
  int count = 0;
  jint *found = malloc(((t ? t->count : 0) + 1) * sizeof(jint));
  if (t != NULL)
  {
    char **wanted = ReadRecord(env, t, search);
    jboolean *contains = (*env)->GetBooleanArrayElements(env, like, NULL);
    int like_length = (*env)->GetArrayLength(env, like);
    for (int i = 0; i < t->count; i++)
    {
      int match = 1;
      for (int j = 0; j < t->width && match; j++)
        if (wanted[j][0] != '\0')
          match = (j < like_length && contains[j]) ? strstr(t->records[i][j], wanted[j]) != NULL
                                                   : strcmp(t->records[i][j], wanted[j]) == 0;
      if (match)
        found[count++] = i;
    }
    (*env)->ReleaseBooleanArrayElements(env, like, contains, JNI_ABORT);
    for (int j = 0; j < t->width; j++)
      free(wanted[j]);
    free(wanted);
  }
  jintArray ret = (*env)->NewIntArray(env, count);
  (*env)->SetIntArrayRegion(env, ret, 0, count, found);
  free(found);
  return ret;
}

JNIEXPORT jboolean JNICALL Java_DatabaseMarshall_updateRecord(JNIEnv *env, jclass cls, jint reg, jint pos,
                                                              jobjectArray record)
{
  Table *t = GetTable(reg);
  if (t == NULL || pos < 0 || pos >= t->count)
    return JNI_FALSE;
  char **fields = ReadRecord(env, t, record);
  for (int j = 0; j < t->width; j++)
    free(t->records[pos][j]);
  free(t->records[pos]);
  t->records[pos] = fields;
  return Save(t) ? JNI_TRUE : JNI_FALSE;
}
