/*
 * Stand-in for the FTDI D2XX library (libftd2xx) with one V2495 board on its USB link, for
 * machines without the driver or the board. It takes the byte stream that V2495 sends, runs
 * the block reads and writes on the board of board.c and queues the replies.
 */
#include "board.c"

#define FT_OK 0
#define FT_INVALID_HANDLE 1
#define FT_DEVICE_NOT_FOUND 2
#define HANDLE 1
/* bytes taken by one FT_Write at most, as when the write timeout ends a call with the rest unsent */
#define WRITE_CHUNK 64

static int64_t listed; /* boards listed: 1 once the board's VID and PID are set */
static int opened;

/* parse state of the written stream: the header, then the data words of a block write */
static uint8_t header[11];
static int header_length;
static uint32_t block_address, block_words, block_step;
static uint8_t word[4];
static int word_length;

/* reply bytes not yet read */
static uint8_t reply[1 << 16];
static size_t reply_head, reply_tail;

static int32_t check(int64_t handle)
{
	return (opened && handle == HANDLE) ? FT_OK : FT_INVALID_HANDLE;
}

static void queue_word(uint32_t data)
{
	if (reply_head == reply_tail)
		reply_head = reply_tail = 0;
	for (int i = 0; i < 4 && reply_tail < sizeof(reply); i++)
		reply[reply_tail++] = data >> (8 * i);
}

/* Header: 0xFF, 0x00, 0xAB, opcode, 4-byte address and 3-byte word count less one, big-endian. */
static void start_block(void)
{
	uint8_t opcode = header[3];

	block_address = (uint32_t) header[4] << 24 | header[5] << 16 | header[6] << 8 | header[7];
	block_words = (header[8] << 16 | header[9] << 8 | header[10]) + 1;
	block_step = (opcode & 2) ? 0 : 4;
	if (opcode == 0xF1 || opcode == 0xF3) {
		for (; block_words > 0; block_words--, block_address += block_step)
			queue_word(board_read(block_address));
	} else if (opcode != 0xF0 && opcode != 0xF2) {
		block_words = 0;
	}
	if (block_words == 0)
		header_length = 0;
}

static void take(uint8_t b)
{
	if (header_length < 11) {
		header[header_length++] = b;
		if (header_length == 11)
			start_block();
		return;
	}
	word[word_length++] = b;
	if (word_length == 4) {
		board_write(block_address, word[0] | word[1] << 8 | word[2] << 16 | (uint32_t) word[3] << 24);
		word_length = 0;
		block_address += block_step;
		if (--block_words == 0)
			header_length = 0;
	}
}

int64_t FT_SetVIDPID(int32_t vid, int32_t pid)
{
	listed = (vid == 0x21e1 && pid == 0x000a);
	return FT_OK;
}

int64_t FT_CreateDeviceInfoList(int64_t *number)
{
	*number = listed;
	return FT_OK;
}

int64_t FT_Open(int32_t device_number, int64_t *handle)
{
	if (device_number < 0 || device_number >= listed)
		return FT_DEVICE_NOT_FOUND;
	opened = 1;
	*handle = HANDLE;
	return FT_OK;
}

int64_t FT_Close(int64_t handle)
{
	int32_t status = check(handle);

	if (status == FT_OK)
		opened = 0;
	return status;
}

int64_t FT_ResetDevice(int64_t handle)
{
	return check(handle);
}

int64_t FT_SetBitMode(int64_t handle, int8_t mask, int8_t enable)
{
	return check(handle);
}

int64_t FT_SetFlowControl(int64_t handle, int16_t control, int8_t xon, int8_t xoff)
{
	return check(handle);
}

int64_t FT_SetTimeouts(int64_t handle, int64_t read, int64_t write)
{
	return check(handle);
}

int64_t FT_Purge(int64_t handle, int64_t mask)
{
	int32_t status = check(handle);

	if (status == FT_OK && (mask & 1)) /* PURGE_RX */
		reply_head = reply_tail = 0;
	return status;
}

int64_t FT_Write(int64_t handle, int8_t *buffer, int32_t size, int32_t *rsize)
{
	if (check(handle) != FT_OK)
		return FT_INVALID_HANDLE;
	if (size > WRITE_CHUNK)
		size = WRITE_CHUNK;
	for (int32_t i = 0; i < size; i++)
		take(buffer[i]);
	*rsize = size;
	return FT_OK;
}

int64_t FT_Read(int64_t handle, int8_t *buffer, int32_t size, int32_t *rsize)
{
	size_t n = reply_tail - reply_head;

	if (check(handle) != FT_OK)
		return FT_INVALID_HANDLE;
	if (n > (size_t) size)
		n = size;
	memcpy(buffer, reply + reply_head, n);
	reply_head += n;
	*rsize = (int32_t) n;
	return FT_OK;
}
