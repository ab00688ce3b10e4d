segment 0 of the lecture
