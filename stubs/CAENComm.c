/*
 * Stand-in for the CAENComm library (libCAENComm) with one V2495 board on link 0, conet node 0,
 * for machines without the library or the board. The addresses are the board's register
 * addresses, run on the board of board.c; any VME base address is taken.
 */
#include "board.c"

#define COMM_SUCCESS 0
#define COMM_ERROR (-1)
#define HANDLE 0

static int opened;

int32_t CAENComm_OpenDevice(int32_t connection_type, int32_t link, int32_t conet_node,
		int32_t vme_base_address, int32_t *handle)
{
	if (link != 0 || conet_node != 0)
		return COMM_ERROR;
	opened = 1;
	*handle = HANDLE;
	return COMM_SUCCESS;
}

static int32_t check(int32_t handle)
{
	return (opened && handle == HANDLE) ? COMM_SUCCESS : COMM_ERROR;
}

int32_t CAENComm_CloseDevice(int32_t handle)
{
	int32_t status = check(handle);

	if (status == COMM_SUCCESS)
		opened = 0;
	return status;
}

int32_t CAENComm_Read16(int32_t handle, int32_t address, int16_t *data)
{
	if (check(handle) != COMM_SUCCESS)
		return COMM_ERROR;
	*data = (int16_t) board_read(address);
	return COMM_SUCCESS;
}

int32_t CAENComm_Read32(int32_t handle, int32_t address, int32_t *data)
{
	if (check(handle) != COMM_SUCCESS)
		return COMM_ERROR;
	*data = (int32_t) board_read(address);
	return COMM_SUCCESS;
}

int32_t CAENComm_Write32(int32_t handle, int32_t address, int32_t data)
{
	if (check(handle) != COMM_SUCCESS)
		return COMM_ERROR;
	board_write(address, data);
	return COMM_SUCCESS;
}

int32_t CAENComm_MultiRead32(int32_t handle, int32_t *addresses, int32_t count, int32_t *data,
		int32_t *results)
{
	if (check(handle) != COMM_SUCCESS)
		return COMM_ERROR;
	for (int32_t i = 0; i < count; i++) {
		data[i] = (int32_t) board_read(addresses[i]);
		results[i] = COMM_SUCCESS;
	}
	return COMM_SUCCESS;
}

int32_t CAENComm_MultiWrite32(int32_t handle, int32_t *addresses, int32_t count, int32_t *data,
		int32_t *results)
{
	if (check(handle) != COMM_SUCCESS)
		return COMM_ERROR;
	for (int32_t i = 0; i < count; i++) {
		board_write(addresses[i], data[i]);
		results[i] = COMM_SUCCESS;
	}
	return COMM_SUCCESS;
}
